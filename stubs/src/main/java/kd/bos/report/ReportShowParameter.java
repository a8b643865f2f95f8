// Stand-in for the host platform (kd.bos): how a report is to be opened.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
