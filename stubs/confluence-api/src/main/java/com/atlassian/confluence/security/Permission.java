// Stand-in for the host's Permission type.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, ADMINISTER
}
