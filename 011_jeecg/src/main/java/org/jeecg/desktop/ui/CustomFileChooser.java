/*
 * Wraps a Swing JFileChooser that accepts only folders. The constructor stores the parent, title
 * and start path, and each showDialog call builds a fresh modal chooser from them.
 */
package org.jeecg.desktop.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Lets the user pick a folder, starting at the given path; null when cancelled.
 */
public class CustomFileChooser {

    private final Component parent;
    private final String title;
    private final String initialPath;

    public CustomFileChooser(Component parent, String title, String initialPath) {
        this.parent = parent;
        this.title = title;
        this.initialPath = initialPath;
    }

    public File showDialog() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // A null or empty path leaves the chooser at its default start folder.
        if (initialPath != null && !initialPath.isEmpty()) {
            chooser.setCurrentDirectory(new File(initialPath));
        }
        // Any outcome other than approval, such as cancel or an error, gives null.
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }
}
