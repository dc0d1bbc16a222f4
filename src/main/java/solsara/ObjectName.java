/*
 * Holds an object's name, data object id, data type and size in final fields set once by the
 * constructor; the name serves as display text and string form.
 */
package solsara;

public class ObjectName {

    public final String objName;
    public final long dataObjId;
    public final int dataType;
    public final int size;

    public ObjectName(String objName, long dataObjId, int dataType, int size) {
        this.objName = objName;
        this.dataObjId = dataObjId;
        this.dataType = dataType;
        this.size = size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public String getDisplayName() {
        return objName;
    }

    @Override
    public String toString() {
        return objName;
    }

}
