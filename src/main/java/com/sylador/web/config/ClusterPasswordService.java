/*
 * Compares a received password with the expected one; a null on either side always counts as
 * unauthorized.
 */
package com.sylador.web.config;

import java.sql.Connection;

public class ClusterPasswordService {



    public static boolean isUnauthorized(Connection dbConnection, final String receivedPassword, final String password) {
        if (receivedPassword == null || password == null) {
            return true;
        }

        return !receivedPassword.equals(password);
    }

}
