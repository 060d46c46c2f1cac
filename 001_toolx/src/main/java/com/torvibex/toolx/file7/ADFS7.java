package com.torvibex.toolx.file7;

import com.torvibex.tool.Platform;
import com.torvibex.tool.file.ADFS;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;

/**
 * Additional file system capabilities based on the java.nio.file API.
 */
public final class ADFS7 extends ADFS {
    /**
     * Write-related ACL permissions that setGlobalWritable grants to every ALLOW entry lacking any
     * of them; read and execute permissions are never added here.
     */
    private static final AclEntryPermission[] writePermissions = new AclEntryPermission[]{
            AclEntryPermission.APPEND_DATA,
            AclEntryPermission.DELETE,
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.WRITE_ATTRIBUTES,
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.WRITE_OWNER
    };

    /**
     * Print the permissions assigned to the provided file.
     *
     * @param file File to query about.
     * @throws java.lang.Exception Exception raised by Java.
     */
    public final void printPermissions(File file) throws Exception {
        // The header is printed before the view lookup, so on a file system without ACL support
        // only this line appears and nothing is thrown.
        Message.print("ADFS7", "Listing ACL entries for file '"+file+"':");

        AclFileAttributeView aclView = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
        if (aclView == null) {
            // No ACL for file system...
            return;
        }

        List<AclEntry> entries = aclView.getAcl();

        AclEntry entry;
        for (int i = 0; i < entries.size(); i++) {
            entry = entries.get(i);
            Message.print("ADFS7", "ACL entry " + i + ":");
            Message.print("ADFS7", " Principal: " + entry.principal().getName());
            Message.print("ADFS7", " Type: " + entry.type().toString());
            Message.print("ADFS7", " Permissions: " + entry.permissions().toString());
            Message.print("ADFS7", " Flags: " + entry.flags().toString());
        }
    }

    /**
     * Set the provided file (or directory) to '777'.
     *
     * @param file File to modify.
     * @throws java.lang.Exception Exception raised by Java.
     * @see com.torvibex.tool.file.ADFS#setGlobalWritable(java.io.File)
     */
    public final void setGlobalWritable(File file) throws Exception {
        // A missing file is only warned about and skipped, whereas a missing attribute view below
        // raises a RuntimeException.
        if (!file.exists()) {
            String warning = "File '"+file+"' not found for making global writable";
            Message.printWarning("ADFS7", warning);
            return;
        }

        // On macOS, and where the file system has no ACL view (Linux), the mode bits are set through
        // the POSIX view; every other platform goes through the ACL view.
        if (Platform.isOSX() || Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class) == null) {
            // POSIX permissions
            File filecheck = file;

            PosixFileAttributeView attrView = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
            if (attrView == null) {
                // No POSIX on this file system...
                throw new RuntimeException("ADFS7 : No Posix view available for file '"+filecheck+"'");
            }
            PosixFileAttributes attrs = attrView.readAttributes();

            String rwx =  "rwxrwxrwx";
            Set<PosixFilePermission> newperm = PosixFilePermissions.fromString(rwx);

            // Comparing the nine-character string form means a file already at rwxrwxrwx is not
            // written; a 755 file reads rwxr-xr-x and is updated.
            if (!rwx.equals(PosixFilePermissions.toString(attrs.permissions()))) {
                attrView.setPermissions(newperm);
                Message.print("ADFS7", "Updating POSIX permissions...");
            } else {
                Message.print("ADFS7", "No POSIX permission changes needed.");
                return;
            }
        } else {
            // find and update all access control list permissions
            AclFileAttributeView aclView = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
            if (aclView == null) {
                // No ACL on this file system...
                throw new RuntimeException("ADFS7 : No ACL view available for file '"+file+"'");
            }

            // Entries are replaced at their own index in this list, so the ACL keeps its order
            // when it is written back.
            List<AclEntry> entries = aclView.getAcl();
            Message.print("ADFS7", "Checking ACL of file '"+file+"' ("+entries.size()+" entries) for global writable");

            AclEntry entry;
            Set<AclEntryPermission> perms;
            boolean modified = false;

            AclEntryPermission permission;
            boolean globalModsNeeded;
            for (int i = 0; i < entries.size(); i++) {
                entry = entries.get(i);

                // Only ALLOW entries are widened; DENY, AUDIT and ALARM entries are passed through
                // unchanged.
                if (entry.type() != AclEntryType.ALLOW) {
                    continue;
                }

                perms = entry.permissions();

                globalModsNeeded = false;
                for (int j = 0; j < writePermissions.length; j++) {
                    permission = writePermissions[j];
                    if (!perms.contains(permission)) {
                        globalModsNeeded = true;
                        perms.add(permission);
                    }
                }

                if (globalModsNeeded) {
                    Message.print("ADFS7", "Adding write permissions to principal '"+entry.principal().getName()+"'");
                    // AclEntry is immutable, so a new entry is built from the old one, keeping its
                    // principal, type and flags and taking the widened set.
                    AclEntry modEntry = AclEntry.newBuilder(entry).setPermissions(perms).build();
                    entries.remove(i);
                    entries.add(i, modEntry);
                    modified = true;
                }
            }

            // write global writable permissions to the file's acl
            if (modified) {
                Message.print("ADFS7", "Updating the ACL");
                // The whole list is written in one call, and only when at least one entry changed.
                aclView.setAcl(entries);
            } else {
                Message.print("ADFS7", "No changes needed to the ACL");
            }
        }
    }

    /**
     * Set the hidden value of a file. This requires a file system that
     * provides DOS file attributes.
     *
     * @param file The file that needs to be set to hidden.
     * @param hidden If true, hide the file.  If false, show the file.
     * @throws java.lang.Exception Exception raised by Java.
     * @see com.torvibex.tool.file.ADFS#setHidden(java.io.File, boolean)
     */
    public final void setHidden(File file, boolean hidden) throws Exception {
        // Hiding needs the DOS attribute view; without it a RuntimeException is raised rather than
        // the request being ignored.
        DosFileAttributeView attrView = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        if (attrView == null) {
            // No hidden on this file system...
            throw new RuntimeException("ADFS7 : No DOS view available for file '"+file+"'");
        }
        attrView.setHidden(hidden);
    }
}
