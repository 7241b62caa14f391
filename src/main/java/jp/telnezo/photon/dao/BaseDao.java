/*
 * Doma DAO whose default methods turn an ordered list of QueryPiece objects into one SQL statement
 * and run it. Each method walks the list once: sql pieces are appended as SQL text, prm pieces are
 * bound as parameters with their declared value type, and pieces of any other type are ignored.
 * Array parameters become a parenthesised list in selectList and one JSON string in insert and
 * update, while selectOne and delete bind them unchanged. Select results come back as maps keyed
 * by lower-case column names.
 */
package jp.telnezo.photon.dao;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

import jp.telnezo.photon.dao.builder.QueryPiece;
import jp.telnezo.photon.util.JsonUtil;

import org.apache.commons.lang.ClassUtils;
import org.seasar.doma.Dao;
import org.seasar.doma.MapKeyNamingType;
import org.seasar.doma.jdbc.Config;
import org.seasar.doma.jdbc.builder.DeleteBuilder;
import org.seasar.doma.jdbc.builder.InsertBuilder;
import org.seasar.doma.jdbc.builder.SelectBuilder;
import org.seasar.doma.jdbc.builder.UpdateBuilder;

@Dao(config = DomaConfig.class)
public interface BaseDao {
    /**
     * SelectBuilderで実行
     * @param queryPieces 検索条件
     * @return 検索結果
     */
    default public List<Map<String, Object>> selectList(List<QueryPiece> queryPieces) {
        // Config.get(this) reads the Config from the implementing object; BaseDaoImpl supplies it
        // through its constructor.
        final Config config = Config.get(this);
        SelectBuilder builder = SelectBuilder.newInstance(config);
        // Pieces are applied in list order, so the position of each prm piece fixes which
        // placeholder it binds to.
        for(QueryPiece piece : queryPieces) {
            if(piece.getTypeName().equals("sql")) {
                builder.sql((String)piece.getValue());
            }
            else if(piece.getTypeName().equals("prm")) {
            	if(piece.getValueType().isArray()) {
            		// Primitive component types are boxed, so an int[] is bound element by element
            		// as Integer values.
            		Class clazz = ClassUtils.primitiveToWrapper(piece.getValueType().getComponentType());
            		// A null array adds nothing, not even the parentheses, so the surrounding SQL
            		// text must still be valid without the list.
            		if(piece.getValue() != null) {
						int max = Array.getLength(piece.getValue());
            			// Example: int[]{3, 5} gives ( ? , ? ) with 3 and 5 bound as Integer; an
            			// empty array gives ().
            			builder.sql("(");
            			for(int i = 0; i < max; ++i) {
            				if(i > 0) {
            					builder.sql(",");
            				}
            				builder.param(clazz, clazz.cast(Array.get(piece.getValue(), i)));
            			}
            			builder.sql(")");
            		}
        		}
            	else {
                    builder.param(piece.getValueType(), piece.getValue());
            	}
            }
        }
        // Each row map uses the column names in lower case as keys.
        return builder.getMapResultList(MapKeyNamingType.LOWER_CASE);
    }
    /**
     * SelectBuilderで実行
     * @param queryPieces 検索条件
     * @return 検索結果
     */
    default Map<String, Object> selectOne(List<QueryPiece> queryPieces) {
        final Config config = Config.get(this);
        SelectBuilder builder = SelectBuilder.newInstance(config);
        for(QueryPiece piece : queryPieces) {
            if(piece.getTypeName().equals("sql")) {
                builder.sql((String)piece.getValue());
            }
            else if(piece.getTypeName().equals("prm")) {
                // Unlike selectList, an array value is bound as a single parameter of the array
                // type.
                builder.param(piece.getValueType(), piece.getValue());
            }
        }
        return builder.getMapSingleResult(MapKeyNamingType.LOWER_CASE);
    }
    /**
     * InsertBuilderで実行
     * @param queryPieces 更新条件
     * @return 更新結果
     */
    default int insert(List<QueryPiece> queryPieces) {
        final Config config = Config.get(this);
        InsertBuilder builder = InsertBuilder.newInstance(config);
        for(QueryPiece piece : queryPieces) {
            if(piece.getTypeName().equals("sql")) {
                builder.sql((String)piece.getValue());
            }
            else if(piece.getTypeName().equals("prm")) {
            	// Arrays are not expanded here: a non-null array is bound as one String produced
            	// by JsonUtil.mapToJson, and a null array adds no parameter at all.
            	if(piece.getValueType().isArray()) {
            		if(piece.getValue() != null) {
						builder.param(String.class, JsonUtil.mapToJson(piece.getValue()));
            		}
        		}
            	else {
                    builder.param(piece.getValueType(), piece.getValue());
            	}
            }
        }
        // Returns the count from InsertBuilder.execute, the number of affected rows.
        return builder.execute();
    }
    /**
     * UpdateBuilderで実行
     * @param queryPieces 更新条件
     * @return 更新結果
     */
    default int update(List<QueryPiece> queryPieces) {
        final Config config = Config.get(this);
        UpdateBuilder builder = UpdateBuilder.newInstance(config);
        for(QueryPiece piece : queryPieces) {
            if(piece.getTypeName().equals("sql")) {
                builder.sql((String)piece.getValue());
            }
            else if(piece.getTypeName().equals("prm")) {
            	// Same array handling as insert: one JSON String parameter for a non-null array,
            	// nothing for null.
            	if(piece.getValueType().isArray()) {
            		if(piece.getValue() != null) {
						builder.param(String.class, JsonUtil.mapToJson(piece.getValue()));
            		}
        		}
            	else {
                    builder.param(piece.getValueType(), piece.getValue());
            	}
            }
        }
        return builder.execute();
    }
    /**
     * DeleteBuilderで実行
     * @param queryPieces 更新条件
     * @return 更新結果
     */
    default  int delete(List<QueryPiece> queryPieces) {
        final Config config = Config.get(this);
        DeleteBuilder builder = DeleteBuilder.newInstance(config);
        for(QueryPiece piece : queryPieces) {
            if(piece.getTypeName().equals("sql")) {
                builder.sql((String)piece.getValue());
            }
            else if(piece.getTypeName().equals("prm")) {
                // Arrays are bound unchanged, as in selectOne.
                builder.param(piece.getValueType(), piece.getValue());
            }
        }
        // Returns the affected-row count from DeleteBuilder.execute.
        return builder.execute();
    }
}
