// Stand-in for the host platform (kd.bos): the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    int createNewEntryRow(String entryName);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryData(String entryName);

    void beginInit();

    void endInit();
}
