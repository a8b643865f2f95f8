// Stand-in for the host platform (kd.bos): the view of an open form, as its plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    boolean existView(String pageId);

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void sendFormAction(IFormView view);

    void activate();

    void close();

    void returnDataToParent(Object data);

    void invokeOperation(String operateKey);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer showTime);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);
}
