// Stand-in for the gateway host's record library (simpleorm): a field holding one value in a table column.
package simpleorm.dataset;

import java.sql.ResultSet;

public abstract class SFieldScalar extends SFieldMeta {
    private final String sqlDataType;
    private final int sqlType;

    protected SFieldScalar(SRecordMeta<?> meta, String fieldName, String sqlDataType, int sqlType,
                           SFieldFlags... flags) {
        super(meta, fieldName, flags);
        this.sqlDataType = sqlDataType;
        this.sqlType = sqlType;
    }

    /** The column type, e.g. {@code VARCHAR(255)}. */
    public String defaultSqlDataType() {
        return sqlDataType;
    }

    /** The {@link java.sql.Types} code of the column. */
    public int javaSqlType() {
        return sqlType;
    }

    /** Whether this field can hold a key of the given field (a foreign key). */
    public boolean isFKeyCompatible(SFieldScalar field) {
        return field.javaSqlType() == javaSqlType();
    }

    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
        Object raw = rs.getObject(sqlIndex);
        return raw == null ? null : convertToDataSetFieldType(raw);
    }
}
