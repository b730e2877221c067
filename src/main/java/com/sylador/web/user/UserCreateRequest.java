/*
 * Holds the name, email, password, its confirmation and the role of a user that an admin creates.
 * It stores the values without checking them. The admin page tests send roles such as
 * role_internal and expect a taken email, or a password under 6 characters, to be refused.
 */
package com.sylador.web.user;

/**
 * JSON body of POST /admin/user_create.
 */
public class UserCreateRequest {

    private String name;
    private String email;
    private String password;
    private String passwordConfirmation;
    private String role;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirmation() {
        return passwordConfirmation;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
