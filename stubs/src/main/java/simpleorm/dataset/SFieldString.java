// Stand-in for the gateway host's record library (simpleorm): a text field.
package simpleorm.dataset;

import java.sql.Types;

public class SFieldString extends SFieldScalar {
    public SFieldString(SRecordMeta<?> meta, String fieldName, int maxSize, SFieldFlags... flags) {
        super(meta, fieldName, "VARCHAR(" + maxSize + ")", Types.VARCHAR, flags);
    }

    @Override
    protected Object convertToDataSetFieldType(Object raw) {
        return raw.toString();
    }
}
