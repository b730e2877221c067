/*
 * Seeds the first admin account when the schema migration runs. migrate reads the admin email,
 * password and organization from Configuration and passes them, with Flyway's connection, to
 * createAdminUser. That method inserts a profile, an organization and a user, marks the email
 * checked and gives the organization six categories.
 */
package db.migration.java;

import com.sylador.config.Configuration;
import com.sylador.web.config.CategoryService;
import com.sylador.web.user.OrganizationService;
import com.sylador.web.user.UserService;

import java.sql.Connection;
import java.sql.SQLException;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V2__Create_admin_user extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        createAdminUser(context.getConnection(), Configuration.getAdminEmail(), Configuration.getAdminPassword(), Configuration.getAdminOrganization());
    }

    /**
     * The order of steps matters: insertUser needs the profile and organization ids, and the
     * categories need the stored user. It is public and static so it can run outside Flyway, and
     * it returns the new user id.
     */
    public static long createAdminUser(Connection conn, String email, String password, String organization) throws SQLException {
        long idProfile = UserService.insertProfile(conn, "admin");
        long idOrganization = OrganizationService.insert(conn, organization);

        long idUser = UserService.insertUser(conn, email, password, idProfile, idOrganization, "role_admin");
        UserService.setEmailChecked(conn, idUser);

        // Each category call reads the organization id back from the stored user instead of
        // reusing idOrganization.
        CategoryService.create(conn, "others", UserService.getUser(conn, idUser).organization.id);
        CategoryService.create(conn, "sports", UserService.getUser(conn, idUser).organization.id);
        CategoryService.create(conn, "finance", UserService.getUser(conn, idUser).organization.id);
        CategoryService.create(conn, "gaming", UserService.getUser(conn, idUser).organization.id);
        CategoryService.create(conn, "transportation", UserService.getUser(conn, idUser).organization.id);
        CategoryService.create(conn, "data", UserService.getUser(conn, idUser).organization.id);

        return idUser;
    }


}
