/*
 * Translates a JSON syntax tree of a filter expression into a SQL condition. toSql parses the JSON
 * with Gson into nested maps and walks them recursively: statements are unwrapped, logical nodes
 * join two sides with AND or OR, and binary nodes become column-operator-value comparisons. Column
 * names are checked against an optional whitelist filled by registerColumns. Values are inlined as
 * quoted literals or, in parameterized mode, replaced by ? and appended to a parameter list that
 * getParameters returns.
 */
package app.database;

import com.google.gson.Gson;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SqlExpressionConverter {

    /**
     * Only these two logical operators are accepted; convertLogical rejects any other.
     */
    private static HashMap<String, String> logicalOperators = new HashMap<String, String>();
    /**
     * Strict and loose forms map to the same SQL, so == and === translate identically.
     */
    private static HashMap<String, String> comparisonOperators;

    /**
     * Holds lowercased names; while it is empty, every column name is accepted.
     */
    private HashSet<String> allowedColumns = new HashSet<String>();

    /**
     * Values are added in the order their ? placeholders appear in the output, and they accumulate
     * across toSql calls on the same instance.
     */
    List<Object> parameters = new ArrayList<Object>();

    boolean parameterized;

    public SqlExpressionConverter() {
        // Without this setting, 1234.0 would format as 1,234 and break the SQL.
        numberFormat.setGroupingUsed(false);
    }

    static {
        logicalOperators.put("&&", "AND");
        logicalOperators.put("||", "OR");

        comparisonOperators = new HashMap<String, String>();

        comparisonOperators.put("==", "=");
        comparisonOperators.put("===", "=");
        comparisonOperators.put("!=", "<>");
        comparisonOperators.put("!==", "<>");

        comparisonOperators.put(">", ">");
        comparisonOperators.put(">=", ">=");
        comparisonOperators.put("<", "<");
        comparisonOperators.put("<=", "<=");
    }

    private boolean isLogicalExpression(Map ast) {
        return ast == null || ast.get("type") == null
                ? false
                : "LogicalExpression".equals(ast.get("type"));
    }

    /**
     * Check if column name is within the white list, and escape it by replacing quotes with double quotes.
     *
     * @param binding   string representing column name.
     * @return          if present in white-list, return column name with quotes escaped.
     * @throws SqlTranslationException  if not present in white-list.
     */
    private String escapeColumnName(String binding) {
        // The check ignores case, so after Shop is registered, SHOP passes and keeps its own
        // casing.
        if (allowedColumns.size() > 0 && !allowedColumns.contains(binding.toLowerCase(Locale.US))) {
            throw new SqlTranslationException("TOSQL: incorrect column name");
        }

        return binding.replace("\"", "\"\"");
    }

    /**
     * Locale.US keeps the decimal separator a dot; the default format rounds to at most three
     * fraction digits.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private String formatNumber(final Double value) {
        return numberFormat.format(value);
    }

    private String escapeString(final String value) {
        return value.replace("'", "''");
    }

    private String convertExpression(Map expression) {
        if (expression == null || expression.get("type") == null) {
            throw new SqlTranslationException("TOSQL: Expression expected");
        }

        // ExpressionStatement wrappers are unwrapped first; only logical and binary nodes produce
        // SQL.
        if ("ExpressionStatement".equals(expression.get("type"))) {
            return convertStatement(expression);
        }
        if ("LogicalExpression".equals(expression.get("type"))) {
            return convertLogical(expression);
        }
        if (!"BinaryExpression".equals(expression.get("type"))) {
            throw new SqlTranslationException("TOSQL: Expression expected");
        }
        return convertBinary(expression);
    }

    private String convertBinary(Map expression) {
        if (!comparisonOperators.containsKey((String) expression.get("operator"))) {
            throw new SqlTranslationException("TOSQL: Unexpected operator");
        }

        String result;

        // Special condition for == or != null is replaced with IS or IS NOT null
        if (comparisonOperators.get((String) expression.get("operator")).equals("=")
                && "Literal".equals(((Map) expression.get("right")).get("type"))
                && ((Map) expression.get("right")).get("value") == null) {
            // A null literal cannot be compared with =, so x == null becomes "x" is null; only the
            // right operand is checked for null.
            result = convertColumn((Map) expression.get("left")) + " is null ";
        }
        else if (comparisonOperators.get((String) expression.get("operator")).equals("<>")
                && "Literal".equals(((Map) expression.get("right")).get("type"))
                && ((Map) expression.get("right")).get("value") == null) {
            result = convertColumn((Map) expression.get("left")) + " is not null ";
        }
        else {
            // Example: left Identifier Shop, operator ==, right Literal A'B gives "Shop" = 'A''B',
            // or "Shop" = ? with A'B added to the parameters when parameterized.
            result = convertColumn((Map) expression.get("left"))
                    + " "
                    + comparisonOperators.get((String) expression.get("operator"))
                    + " "
                    + convertLiteral((Map) expression.get("right"));
        }
        return result;
    }

    private String convertColumn(Map expression) {
        // A string literal on the left is also taken as a column name, so 'Shop' == 1 targets the
        // column Shop.
        if ("Literal".equals(expression.get("type"))) {
            return '"' + escapeColumnName((String) expression.get("value")) + '"';
        }
        else if ("Identifier".equals(expression.get("type"))) {
            return '"' + escapeColumnName((String) expression.get("name")) + '"';
        }
        else {
            throw new SqlTranslationException("TOSQL: Unexpected token for column name");
        }
    }

    private String convertLiteral(Map expression) {
        if (!"Literal".equals(expression.get("type"))) {
            throw new SqlTranslationException("TOSQL: Unexpected token for a value");
        }

        // Only literals may appear on the right, so a column-to-column comparison is rejected.
        return convertValue(expression.get("value"));
    }

    private String convertStatement(Map expression) {
        return convertExpression((Map) expression.get("expression"));
    }

    private String convertValue(Object value) {
        // Gson reads every JSON number in a Map as Double. Booleans, and null used with an
        // ordering operator, fall through to the exception.
        if (parameterized) {
            if (value instanceof String || value instanceof Double) {
                parameters.add(value);
                return "?";
            }
            else {
                throw new SqlTranslationException("TOSQL: Literal not supported");
            }
        }
        else {
            if (value instanceof String) {
                return "'" + escapeString((String) value) + "'";
            } else if (value instanceof Double) {
                // A JSON value of 5 arrives as 5.0 and is written as 5.
                return formatNumber((Double) value);
            } else {
                throw new SqlTranslationException("TOSQL: Literal not supported");
            }
        }
    }

    private String convertLogical(Map expression) {
        if (!logicalOperators.containsKey((String) expression.get("operator"))) {
            throw new SqlTranslationException("TOSQL: Unexpected logic operator");
        }

        // Nested logical operands are bracketed to keep their grouping: a == 1 && (b == 2 || c ==
        // 3) gives "a" = 1 AND ("b" = 2 OR "c" = 3).
        return ""
                + ((isLogicalExpression((Map) expression.get("left")))
                    ? " (" + convertExpression((Map) expression.get("left")) + ") "
                    : convertExpression((Map) expression.get("left")) + " ")
                + logicalOperators.get((String) expression.get("operator"))
                + ((isLogicalExpression((Map) expression.get("right")))
                    ? " (" + convertExpression((Map) expression.get("right")) + ") "
                    : " " + convertExpression((Map) expression.get("right")));
    }

    public void registerColumns(Collection<RawDataSetColumn> columns) {
        for (RawDataSetColumn column : columns) {
            // Columns without a name are skipped rather than added as null.
            if (column.getName() == null) {
                continue;
            }

            allowedColumns.add(column.getName().toLowerCase(Locale.US));
        }
    }

    public String toSql(String expressionJson) {
        Gson mapper = new Gson();

        // Gson returns null for empty input, and convertExpression then rejects it as a missing
        // expression.
        Map ast = mapper.fromJson(expressionJson, Map.class);

        return convertExpression(ast);
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameterized(boolean parameterized) {
        // Must be set before toSql, because convertValue reads it for each literal.
        this.parameterized = parameterized;
    }
}
