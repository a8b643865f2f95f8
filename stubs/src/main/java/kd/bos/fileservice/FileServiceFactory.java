// Stand-in for the host platform (kd.bos): hands out the file service.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
