// Stand-in for the host's ActiveObjects @Index annotation (used inside @Indexes).
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
    String name();

    String[] methodNames();
}
