/*
 * Exercises the filter converter on ESTree JSON built by hand. A translatable filter must give SQL
 * with placeholders plus an ordered parameter list. Anything outside the supported set must throw
 * SqlTranslationException. The small helpers build node strings so each case reads as a tree.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import org.junit.Test;

/** The page's filter (an ESTree expression as JSON) turned into a parameterised WHERE clause, as DatasetTable uses it. */
public class SqlExpressionConverterTest {

    /**
     * Builds a BinaryExpression node. left and right must already be JSON nodes.
     */
    private static String bin(String op, String left, String right) {
        return "{\"type\":\"BinaryExpression\",\"operator\":\"" + op + "\",\"left\":" + left + ",\"right\":" + right + "}";
    }

    private static String id(String name) {
        return "{\"type\":\"Identifier\",\"name\":\"" + name + "\"}";
    }

    /**
     * The value is raw JSON, so a string needs its own quotes, as in lit("\"x\"").
     */
    private static String lit(String json) {
        return "{\"type\":\"Literal\",\"value\":" + json + "}";
    }

    private static SqlExpressionConverter converter() {
        SqlExpressionConverter c = new SqlExpressionConverter();
        // Parameterised mode puts ? where each value goes and collects the values, which
        // getParameters returns in order.
        c.setParameterized(true);
        return c;
    }

    @Test
    public void comparisonsAndLogicBecomeSqlWithParameters() {
        SqlExpressionConverter c = converter();
        String and = "{\"type\":\"LogicalExpression\",\"operator\":\"&&\",\"left\":" + bin("===", id("City"), lit("\"Springfield\""))
                + ",\"right\":{\"type\":\"LogicalExpression\",\"operator\":\"||\",\"left\":" + bin(">=", id("StoreID"), lit("10"))
                + ",\"right\":" + bin("!=", id("Name"), lit("null")) + "}}";
        // Whitespace is collapsed and the space before a closing bracket is dropped, so the
        // assertion does not depend on the converter's spacing.
        String sql = c.toSql("{\"type\":\"ExpressionStatement\",\"expression\":" + and + "}").replaceAll("\\s+", " ").replace(" )", ")").trim();
        // === becomes =, and && and || become AND and OR, with the nested OR kept in brackets. A
        // comparison with null becomes is not null and adds no parameter.
        assertEquals("\"City\" = ? AND (\"StoreID\" >= ? OR \"Name\" is not null)", sql);
        // The numeric literal is expected as the Double 10.0, and the null comparison contributes
        // nothing to the list.
        assertEquals(Arrays.<Object>asList("Springfield", 10.0), c.getParameters());
    }

    @Test
    public void untranslatableFiltersThrow() {
        String[] bad = {
                bin("==", id("StoreID"), id("City")),                // column against column
                bin("in", id("StoreID"), lit("1")),                  // no such operator
                bin("==", id("Open"), lit("true")),                  // booleans
                "{\"type\":\"Program\",\"body\":[]}",
        };
        SqlExpressionConverter whitelisted = converter();
        // Registering columns limits translation to those columns. The name matches regardless of
        // case, and it is written out as the filter spelled it: storeid is accepted for StoreID.
        whitelisted.registerColumns(Arrays.asList(new com.google.gson.Gson().fromJson("{\"name\":\"StoreID\"}", RawDataSetColumn.class)));
        assertEquals("\"storeid\" = ?", whitelisted.toSql(bin("==", id("storeid"), lit("10"))).trim());
        try {
            whitelisted.toSql(bin("==", id("City"), lit("\"x\"")));
            fail("a column outside the resource translated");
        } catch (SqlTranslationException expected) {
        }
        // Each bad filter gets a fresh converter with no column list, so only the construct itself
        // can make it fail.
        for (String filter : bad) {
            try {
                converter().toSql(filter);
                fail("translated " + filter);
            } catch (SqlTranslationException expected) {
            }
        }
    }
}
