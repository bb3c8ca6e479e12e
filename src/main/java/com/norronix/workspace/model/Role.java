/*
 * Two roles, each with a display name. The helpers test either a Role or a name string, and names
 * are matched ignoring case.
 */
package com.norronix.workspace.model;

public enum Role {

   MODERATOR("Moderator"),
   WRITER("Writer");
   private final String roleName;

   private Role(String roleName) {
      this.roleName=roleName;
   }

   public String getRoleName(){
      return this.roleName;
   }

   public static boolean isModerator(com.norronix.workspace.model.Role role) {
      return role.equals(MODERATOR);
   }

   /**
    * "moderator" and "MODERATOR" both match. A null name throws NullPointerException, as does a
    * null role in the Role overloads.
    */
   public static boolean isModerator (String roleName) {
      return roleName.equalsIgnoreCase(MODERATOR.getRoleName());
   }

   public static boolean isWriter(com.norronix.workspace.model.Role role) {
      return role.equals(WRITER);
   }

   public static boolean isWriter (String roleName) {
      return roleName.equalsIgnoreCase(WRITER.getRoleName());
   }
}
