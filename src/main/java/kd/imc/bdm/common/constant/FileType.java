/*
 * File formats that an invoice file can take, each mapped to its lowercase extension with no
 * leading dot.
 */
package kd.imc.bdm.common.constant;

public enum FileType {

    XML("xml"),
    OFD("ofd"),
    PDF("pdf"),
    JPG("jpg");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
