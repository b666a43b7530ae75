/*
 * Active Objects entity holding one application setting as unlimited-length text, tagged with a
 * kind string that the appSettingsByKind index makes searchable.
 */
package com.torrovel.confluence.plugins.mockups.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

@Indexes({
    @Index(name = "appSettingsByKind", methodNames = {"getSettingKind"})
})
@Preload
public interface AppSettings extends Entity
{
    // The setting has no fixed size, so any serialized value fits, while the kind column keeps the
    // default string length.
    @StringLength(StringLength.UNLIMITED)
    String getSetting();

    @StringLength(StringLength.UNLIMITED)
    void setSetting(String setting);

    String getSettingKind();

    void setSettingKind(String settingKind);
}
