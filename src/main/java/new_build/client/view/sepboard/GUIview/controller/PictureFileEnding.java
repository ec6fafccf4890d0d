package new_build.client.view.sepboard.GUIview.controller;

/**
 * File endings of attachments that are shown as pictures; compared case-sensitively.
 */
public enum PictureFileEnding {
    /**
     * Each ending is stored in lower case and without the dot.
     */
    JPG("jpg"), JPEG("jpeg"), GIF("gif"), PNG("png"), BMP("bmp");

    private String fileEnding;

    PictureFileEnding(String fileEnding) {
        this.fileEnding = fileEnding;
    }

    public String getFileEnding() {
        return fileEnding;
    }
}
