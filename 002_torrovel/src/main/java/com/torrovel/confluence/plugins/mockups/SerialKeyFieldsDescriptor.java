/*
 * Holds the fields of a serial key and classifies it by the first letter of kind. A kind starting
 * "E" counts as both academic and commercial, a kind starting "T" as neither, and a null kind as
 * neither.
 */
package com.torrovel.confluence.plugins.mockups;

import java.util.Date;

public class SerialKeyFieldsDescriptor {

  public String productName;
  public String companyName;
  public Date startDate;
  public String kind;
  public int users;

  public SerialKeyFieldsDescriptor(String p_product, String p_name, Date p_date, String p_kind, int p_users) {
    productName = p_product;
    companyName = p_name;
    startDate = p_date;
    kind = p_kind;
    users = p_users;
  }

  public boolean isCommercial() {
    return (kind != null && !kind.startsWith("T"));
  }

  public boolean isAcademic() {
    return (kind != null && kind.startsWith("E"));
  }

  /**
   * Produces a tab-separated line; non-commercial keys print "T" and -1 instead of the user count.
   * startDate must be non-null.
   */
  @Override
  public String toString() {
    return productName
         + "\t" + companyName
         + "\t" + startDate.toString()
         + "\t" + ((isCommercial())? "C\t" + users: "T\t-1");
  }

}
