// Stand-in for the host platform (kd.bos): the bill a custom print data source prints.
package kd.bos.print.core.data.datasource;

public class CustomDataSource {
    private final String formId;
    private final Object pkId;

    public CustomDataSource(String formId, Object pkId) {
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }
}
