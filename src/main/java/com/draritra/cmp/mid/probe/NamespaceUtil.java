package com.draritra.cmp.mid.probe;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class NamespaceUtil {

    /**
     * Finds runtime expressions in a decomposable and returns them sorted
     * ascending.
     * 
     * @param decomposable
     *            the String to be searched
     * @return Returns a SortedSet containing the found runtime expressions
     *         sorted ascending.
     */
    public SortedSet<String> findRuntimeExpressions(String decomposable) {
        // Matches the text between "$(" and the nearest ")", without the delimiters. "$(a) and
        // $(b.c)" gives "a" and "b.c", while "$(f(x))" gives "f(x".
        String RUNTIME_EXPRESSION_PATTERN = "(?<=\\$\\()(.*?)(?=\\))";
        return extractExpressions(RUNTIME_EXPRESSION_PATTERN, decomposable);
    }

    /**
     * Null or blank input gives an empty set. Repeated expressions are kept once, in string order.
     */
    private SortedSet<String> extractExpressions(String expressionPattern, String decomposable) {
        SortedSet<String> foundExpressions = new TreeSet<String>();
        // TreeSet keeps the elements in ascending order.

        if (StringUtils.isNotBlank(decomposable)) {
            // Compile the expression
            Pattern pattern = Pattern.compile(expressionPattern);

            // Match the given decomposable against the expression
            Matcher matcher = pattern.matcher(decomposable);

            while (matcher.find()) {
                foundExpressions.add(matcher.group());
            }
        }

        return foundExpressions;
    }

}
