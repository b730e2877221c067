/*
 * Holds one user's account data and, when built with the full constructor, copies the name from
 * the profile and derives three role flags from the role string.
 */
package com.sylador.web.user;

public class User {

    public long id;

    public long profile_id;
    public Profile profile;

    public String name;
    public String email;

    public boolean emailChecked;

    public String password;
    public String role;
    public long createdAt;

    /**
     * These flags are computed once in the constructor, so assigning role afterwards does not
     * update them.
     */
    public boolean userAdmin;
    public boolean userInternal;
    public boolean userExternal;

    public Organization organization;

    public User() {
    }

    /**
     * Both profile and role must be non-null: name is read from profile.name and the three flag
     * methods call role.equals.
     */
    public User(long id, long profile_id, Profile profile, String email, boolean emailChecked, String password, String role, long createdAt, Organization organization) {
        this.id = id;
        this.profile_id = profile_id;
        this.profile = profile;
        this.name = profile.name;
        this.email = email;
        this.emailChecked = emailChecked;
        this.password = password;
        this.role = role;
        this.createdAt = createdAt;
        this.organization = organization;
        this.userAdmin = isUserAdmin();
        this.userInternal = isUserInternal();
        this.userExternal = isUserExternal();
    }

    /**
     * Exact, case-sensitive match, so a role such as ROLE_ADMIN gives false in all three checks.
     */
    public boolean isUserAdmin() {
        return role.equals("role_admin");
    }

    public boolean isUserInternal() {
        return role.equals("role_internal");
    }

    public boolean isUserExternal() {
        return role.equals("role_external");
    }

}
