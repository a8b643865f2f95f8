// Stand-in for the host platform (kd.bos): the edit of a text (or other plain) field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
}
