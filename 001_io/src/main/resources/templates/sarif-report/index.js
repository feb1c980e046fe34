// Renders the SARIF documents in sarifReports as one table per run, with a text search over rows.
(function () {
  function text(value) { return value === undefined || value === null ? "" : String(value); }
  function cell(row, value, cls) {
    var td = document.createElement("td");
    td.textContent = text(value);
    if (cls) td.className = cls;
    row.appendChild(td);
  }
  function locationOf(result) {
    var location = (result.locations || [])[0];
    var physical = location && location.physicalLocation;
    if (!physical) return "";
    var uri = physical.artifactLocation ? text(physical.artifactLocation.uri) : "";
    var line = physical.region && physical.region.startLine ? ":" + physical.region.startLine : "";
    var pointer = (location.logicalLocations || [])[0];
    return uri + line + (pointer && pointer.fullyQualifiedName ? " " + pointer.fullyQualifiedName : "");
  }
  var counts = { error: 0, warning: 0, suppressed: 0 };
  var container = document.getElementById("reports");
  (sarifReports || []).forEach(function (report) {
    (report.runs || []).forEach(function (run) {
      var table = document.createElement("table");
      var head = table.createTHead().insertRow();
      ["Level", "Rule", "Message", "Location"].forEach(function (name) {
        var th = document.createElement("th");
        th.textContent = name;
        head.appendChild(th);
      });
      var body = table.createTBody();
      (run.results || []).forEach(function (result) {
        var suppressed = (result.suppressions || []).length > 0;
        var level = suppressed ? "suppressed" : text(result.level || "warning");
        counts[level] = (counts[level] || 0) + 1;
        var row = body.insertRow();
        cell(row, level, level);
        cell(row, result.ruleId);
        cell(row, result.message && result.message.text);
        cell(row, locationOf(result));
      });
      if (!(run.results || []).length) {
        var empty = body.insertRow();
        cell(empty, "No problems found.");
        empty.cells[0].colSpan = 4;
      }
      var name = run.tool && run.tool.driver ? text(run.tool.driver.name) + " " + text(run.tool.driver.version) : "";
      var title = document.createElement("h2");
      title.textContent = reportType + (name.trim() ? " (" + name.trim() + ")" : "");
      container.appendChild(title);
      container.appendChild(table);
    });
  });
  document.getElementById("summary").innerHTML = ["error", "warning", "suppressed"].map(function (level) {
    return '<span class="badge ' + level + '">' + level + ": " + (counts[level] || 0) + "</span>";
  }).join("");
  var search = document.getElementById("search");
  search.addEventListener("input", function () {
    var query = search.value.toLowerCase();
    Array.prototype.forEach.call(container.querySelectorAll("tbody tr"), function (row) {
      row.style.display = row.textContent.toLowerCase().indexOf(query) >= 0 ? "" : "none";
    });
  });
})();
