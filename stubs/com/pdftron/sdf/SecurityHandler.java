// Stands in for the commercial PDF SDK (com.pdftron), which cannot be had; the work is handed to
// pdfbox-android (com.tom_roush.pdfbox).
package com.pdftron.sdf;

import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * The standard security handler of an opened document: answers what the password it was opened
 * with permits.
 */
public class SecurityHandler {

    private final AccessPermission permission;

    public SecurityHandler(AccessPermission permission) {
        this.permission = permission;
    }

    /**
     * @param permission a bit of the document's permission flags (/P) as the PDF standard numbers
     *                   them: 4 print, 8 modify the contents, 16 copy, 32 add or change
     *                   annotations, 256 fill in forms, 512 extract for accessibility, 1024
     *                   assemble, 2048 print in high quality
     * @return whether the permission is granted; an unencrypted document grants all
     */
    public boolean getPermission(int permission) {
        if (this.permission == null || this.permission.isOwnerPermission()) {
            return true;
        }
        switch (permission) {
            case 4:
                return this.permission.canPrint();
            case 8:
                return this.permission.canModify();
            case 16:
                return this.permission.canExtractContent();
            case 32:
                return this.permission.canModifyAnnotations();
            case 256:
                return this.permission.canFillInForm();
            case 512:
                return this.permission.canExtractForAccessibility();
            case 1024:
                return this.permission.canAssembleDocument();
            case 2048:
                return this.permission.canPrintFaithful();
            default:
                return (this.permission.getPermissionBytes() & permission) == permission;
        }
    }
}
