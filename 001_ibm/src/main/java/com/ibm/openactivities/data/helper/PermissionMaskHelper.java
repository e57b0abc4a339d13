package com.ibm.openactivities.data.helper;

/**
 * This class provides a helper for permission bitmasks.
 */
public class PermissionMaskHelper
{
   /**
    * This bitmask that represents the permissions.
    */
   private final int _bitmask;

   /**
    * Constructor for a Permission Mask Helper based on the passed-in
    * permissions integer.
    * 
    * @param mask
    *           A bit mask that stores permissions.
    */
   public PermissionMaskHelper(int mask)
   {
      _bitmask = mask;
   }

   /**
    * Checks to see if the bit mask used to build this permission set permits
    * this permission.
    * 
    * @param permission
    *           The permission bits to check.
    * 
    * @return true, if all bits of the incoming permission are set in the
    *         permissions bit mask.
    */
   public boolean hasPermission(int permission)
   {
      boolean result = false;

      // The XOR and AND pair is true exactly when every bit of permission is set in the mask. For
      // mask 6 (0110) and permission 4 (0100), XOR gives 0010 and AND gives 0010, which are equal,
      // so the result is true. Permission 8 (1000) gives XOR 1110 and AND 0110, so false. A
      // permission of 0 is always true.
      int result2 = _bitmask ^ permission;
      int result3 = _bitmask & result2;

      if (result3 == result2)
         result = true;

      return result;
   }

   /**
    * Does the the permissions bitmask equal the role bitmask?
    * 
    * @param role
    *           A bitmask that contains a role.
    * 
    * @return True, if this user is the role.
    */
   public boolean hasRolePermission(int role)
   {
      // Exact equality, unlike hasPermission: a mask holding the role's bits plus any other bit
      // fails.
      if (_bitmask == role)
         return true;
      else
         return false;
   }

   /**
    * Clones this permissions helper class.
    * 
    * @return A cloned version of PermissionMaskHelper.
    */
   @Override
   public Object clone()
   {
      return new PermissionMaskHelper(_bitmask);
   }
}
