// Stand-in for the host's user implementation: a user from the host's data, equal by name.
package com.atlassian.confluence.user;

public class StubUser implements ConfluenceUser {
    private final String name;
    private final String fullName;
    private final String email;

    public StubUser(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StubUser && ((StubUser) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
