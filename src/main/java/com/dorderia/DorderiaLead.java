/*
 * Plain holder of a lead's email and names. DorderiaClient.associateLead sends them as email,
 * first_name and last_name and leaves out any that are still null.
 */
package com.dorderia;

/**
 * The identifying fields of a lead that {@link Dorderia#associateLead} ties to this device.
 */
public final class DorderiaLead {
    private String email;
    private String firstName;
    private String lastName;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
