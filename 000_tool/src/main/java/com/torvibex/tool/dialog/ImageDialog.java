package com.torvibex.tool.dialog;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import java.awt.image.BufferedImage;

/**
 * A dialog that shows an image; it opens when created.
 */
public final class ImageDialog extends JDialog {
    /** Show the image in a dialog with the title, owned by the frame. */
    public ImageDialog(BufferedImage image, String title, JFrame owner) {
        super(owner, title, false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(new JScrollPane(new JLabel(new ImageIcon(image))));
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
