/*
 * Builds a standalone HTML page with an escaped title, description, badges and search box above
 * one table, whose header cells may carry filter buttons, followed by an inline script. Row markup
 * in body is inserted as given, while the other text arguments are escaped. The script hides a row
 * that fails the search text or any active column filter, and it leaves the placeholder row used
 * for a blank body untouched.
 */
package io.ralraro.linter.internal.location

/**
 * A self-contained HTML page with one filterable table: a search box over all rows, and for each
 * column that lists filter values, buttons that keep only rows whose cell equals the value.
 */
object HtmlReport {
    /**
     * With no filterValues the header gets no buttons; otherwise each value becomes one button
     * bound to the column's index.
     */
    data class Column(
        val name: String,
        val filterValues: List<String> = emptyList(),
    )

    /**
     * "&" is replaced first so that entities added by later replacements are not escaped again:
     * "<a & b>" becomes "&lt;a &amp; b&gt;".
     */
    fun escapeHtml(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

    fun renderPage(
        title: String,
        description: String,
        summaryBadges: List<String>,
        tableId: String,
        columns: List<Column>,
        body: String,
        searchPlaceholder: String,
        emptyStateMessage: String,
    ): String {
        /**
         * data-column holds the zero-based index that the script reads as row.cells[index], so the
         * columns must follow the order of the cells in each body row.
         */
        val header = columns.mapIndexed { index, column ->
            val filters = if (column.filterValues.isEmpty()) {
                ""
            } else {
                // Button label and data-value are the same escaped text, and the script compares
                // that value with a cell's trimmed text for equality.
                column.filterValues.joinToString("", prefix = "<div class=\"filters\">", postfix = "</div>") { value ->
                    "<button type=\"button\" data-column=\"$index\" data-value=\"${escapeHtml(value)}\">${escapeHtml(value)}</button>"
                }
            }
            "<th>${escapeHtml(column.name)}$filters</th>"
        }.joinToString("")
        /**
         * Each badge string becomes one escaped span, placed with the others in a single
         * paragraph.
         */
        val badges = summaryBadges.joinToString("") { "<span class=\"badge\">${escapeHtml(it)}</span>" }
        /**
         * A body that is empty or only whitespace is replaced by one row spanning every column,
         * with class "empty" so the script skips it.
         */
        val rows = body.ifBlank { "<tr class=\"empty\"><td colspan=\"${columns.size}\">${escapeHtml(emptyStateMessage)}</td></tr>" }
        /**
         * trimMargin strips each template line's indentation up to its "|" and drops the blank
         * first and last lines. In the script the search is case-insensitive over a row's whole
         * text, and several active filters must all match. Clicking the active button again clears
         * that column's filter, and clicking another button in the same column replaces it.
         */
        return """
            |<!DOCTYPE html>
            |<html lang="en">
            |<head>
            |<meta charset="utf-8">
            |<title>${escapeHtml(title)}</title>
            |<style>
            |body { font-family: sans-serif; margin: 2rem; }
            |table { border-collapse: collapse; width: 100%; }
            |th, td { border: 1px solid #ccc; padding: 0.4rem; text-align: left; vertical-align: top; }
            |.badge { display: inline-block; margin-right: 0.5rem; padding: 0.2rem 0.5rem; background: #eee; border-radius: 0.3rem; }
            |.filters button { margin: 0.1rem; font-size: 0.75rem; }
            |.filters button.active { background: #333; color: #fff; }
            |</style>
            |</head>
            |<body>
            |<h1>${escapeHtml(title)}</h1>
            |<p>${escapeHtml(description)}</p>
            |<p>$badges</p>
            |<p><input type="search" id="$tableId-search" placeholder="${escapeHtml(searchPlaceholder)}"></p>
            |<table id="$tableId">
            |<thead><tr>$header</tr></thead>
            |<tbody>
            |$rows
            |</tbody>
            |</table>
            |<script>
            |(function () {
            |  var table = document.getElementById("$tableId");
            |  var search = document.getElementById("$tableId-search");
            |  var active = {};
            |  function apply() {
            |    var text = search.value.toLowerCase();
            |    Array.prototype.forEach.call(table.tBodies[0].rows, function (row) {
            |      if (row.classList.contains("empty")) return;
            |      var visible = row.textContent.toLowerCase().indexOf(text) >= 0;
            |      Object.keys(active).forEach(function (column) {
            |        var cell = row.cells[column];
            |        if (!cell || cell.textContent.trim() !== active[column]) visible = false;
            |      });
            |      row.style.display = visible ? "" : "none";
            |    });
            |  }
            |  search.addEventListener("input", apply);
            |  Array.prototype.forEach.call(table.querySelectorAll(".filters button"), function (button) {
            |    button.addEventListener("click", function () {
            |      var column = button.getAttribute("data-column");
            |      var value = button.getAttribute("data-value");
            |      Array.prototype.forEach.call(button.parentNode.children, function (b) { b.classList.remove("active"); });
            |      if (active[column] === value) { delete active[column]; } else { active[column] = value; button.classList.add("active"); }
            |      apply();
            |    });
            |  });
            |})();
            |</script>
            |</body>
            |</html>
        """.trimMargin()
    }
}
