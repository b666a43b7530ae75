// Stand-in for the host's XsrfProtectionRequired: the action method needs a valid XSRF token.
package com.atlassian.struts.xsrf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XsrfProtectionRequired {
}
