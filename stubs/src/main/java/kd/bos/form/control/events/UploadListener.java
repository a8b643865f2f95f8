// Stand-in for the host platform (kd.bos): hears files being uploaded.
package kd.bos.form.control.events;

public interface UploadListener {

    void afterUpload(UploadEvent evt);
}
