/*
 * Turns a JUnit-style XML test result file into one HTML report page, with its image assets copied
 * beside it. generate first copies the bundled images from the classpath into the output
 * directory, then passes the XML and the target file to renderReport. renderReport parses the XML
 * with a DOM parser, totals the counts of every testsuite, and streams the page out piece by
 * piece: styles and header, a summary bar, one block per spec file with its test cases and step
 * details, a footer and a small script. Every image reference in the page is a relative path under
 * assets/report/img, so the icons only show when the page sits in the directory the images were
 * copied to. The label, icon and timestamp helpers return fixed HTML snippets that the renderer
 * splices in.
 */
package io.ralraro.async.core.report

import io.ktor.util.escapeHTML
import io.ralraro.core.log.logger
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Holds the path of the XML results to read, the directory that receives the page and its images,
 * and a version string shown in brackets in the footer. Nothing is read or written until generate
 * is called, and a repeat call with the same file name overwrites the page and the images.
 */
class HtmlTestReport(private val xmlPath: String, private val outputDir: String, private val version: String) {

    /**
     * Icon markup for a failed step, shown before the step title; the src is relative to the
     * report file and points at an image that copyImages places there.
     */
    private val failIcon =
        "<img style=\"vertical-align:sub;\" src=\"assets/report/img/x-circle-red.svg\"/>"
    /**
     * Icon for a step whose isSkipped() is true; it takes precedence over the fail icon when a
     * step is both skipped and has error text.
     */
    private val skippedIcon =
        "<img style=\"vertical-align:sub;\" src=\"assets/report/img/slash_circle.svg\"/>"
    /**
     * Icon for a step that has neither a skip flag nor error text.
     */
    private val passIcon =
        "<img style=\"vertical-align:sub;\" src=\"assets/report/img/green-tick-circle.svg\"/>"

    /**
     * Looks the name up on the current thread's context class loader, so the name is a classpath
     * path with no leading slash, such as assets/report/img/clock.svg. A missing resource becomes
     * an IllegalArgumentException carrying the name, instead of a null stream.
     */
    private fun loadResource(name: String): InputStream {
        return Thread.currentThread().contextClassLoader.getResourceAsStream(name)
            ?: throw IllegalArgumentException("File not found in Classpath: $name")
    }

    /**
     * Copies one classpath resource to disk and keeps the resource's own relative path when target
     * is an existing directory. Copying assets/report/img/clock.svg into out yields
     * out/assets/report/img/clock.svg, which is exactly the relative src the HTML uses. If target
     * is not a directory, it is taken as the full destination file path.
     */
    private fun copyResource(resource: String, target: String = ".") {
        // use closes the resource stream even when the copy throws.
        loadResource(resource).use { stream ->
            val targetPath =
                if (File(target).isDirectory) Paths.get(target, resource) else Paths.get(target)
            // Needed because the nested assets/report/img folders inside the output directory
            // usually do not exist yet, and Files.copy does not create them.
            targetPath.parent?.toFile()?.mkdirs()  // Ensure the parent directories exist
            // REPLACE_EXISTING lets a second report run into the same directory overwrite earlier
            // copies instead of failing with FileAlreadyExistsException.
            Files.copy(stream, targetPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Public entry point; fileName is the page name without extension, so generate("results")
     * writes outputDir/results.html. Images are copied before rendering, so a bundled asset that
     * cannot be found stops the run before any HTML is written.
     */
    fun generate(fileName: String) {
        val xmlFile = File(xmlPath)
        // outputDir is joined with a forward slash, which java.io.File also accepts on Windows.
        val htmlFile = File("$outputDir/$fileName.html")

        copyImages()
        renderReport(xmlFile, htmlFile)

        val reportPath = htmlFile.canonicalPath.replace("\\", "/")
        // Logged only after renderReport returns, so this line appears only when the page was
        // written through to its closing tags.
        logger.log("Writing HTML report to file://$reportPath)")
    }

    /**
     * Copies the fixed list of image assets that the page markup and its CSS refer to. Each name
     * is looked up under assets/report/img on the classpath, and one missing name aborts the rest
     * of the copy with the exception from loadResource.
     */
    private fun copyImages() {
        // The page loads every image by relative path, so an image referenced in the markup but
        // absent from this list shows as broken.
        val images = listOf(
            "alert-triangle.svg", "approve-star.svg", "approved.png", "clipboard.svg",
            "clock.svg", "copyright-symbol.svg", "download.svg", "expander-arrow-down.svg",
            "green-tick-circle.svg", "reject-star.svg", "rejected.png", "slash_circle.svg",
            "ralraro-logo.png", "white-tick.png", "white-x.png", "x-circle-red.svg"
        )
        // Creating the output directory first matters: copyResource keeps the nested asset path
        // only when its target already is a directory, and otherwise it would treat outputDir
        // itself as the destination file for every image.
        File(outputDir).mkdirs()
        // Copies run in list order, and images already copied stay on disk if a later one fails.
        for (image in images) {
            // Each destination becomes outputDir/assets/report/img/<name>, matching the src paths
            // written into the page.
            copyResource("assets/report/img/$image", outputDir)
        }
    }

    /**
     * Reads the whole XML into memory, derives the header values and totals, and then writes the
     * page through one UTF-8 writer in the order the markup needs: head and styles, header bar,
     * summary, spec sections, footer, script, closing tags. The summary numbers are taken as given
     * from the testsuite attributes and are not recounted from the testcase elements that fill the
     * detail section.
     */
    private fun renderReport(xmlFile: File, htmlFile: File) {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            // Keep external entities and DTDs out of the parsed report
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }
        // parse throws on malformed XML or a missing file. This happens before the writer is
        // opened, so no HTML file is created in that case.
        val doc = documentBuilderFactory.newDocumentBuilder().parse(xmlFile)
        // normalize merges adjacent text nodes and removes empty ones under the root before any
        // element is read.
        doc.documentElement.normalize()

        // getElementsByTagName searches the whole tree, so every testsuite element, nested or
        // sibling, is counted, in document order.
        val testSuites = doc.getElementsByTagName("testsuite")

        // Header values, taken from the first test suite
        val firstTestSuite = testSuites.item(0) as Element
        // Header values come from the first testsuite only. If the document has no testsuite
        // element, item(0) is null and the cast throws before any output is written. The page
        // title uses that suite's name attribute.
        val reportProgName = firstTestSuite.getAttribute("name") ?: "Contract Test Results"
        // The title, the logo path and the alt text fall back to fixed defaults when the attribute
        // is missing or blank. DOM getAttribute returns an empty string for a missing attribute,
        // and takeIf turns that into null so the elvis default applies.
        val reportTitle = firstTestSuite.getAttribute("reportTitle").takeIf { !it.isNullOrBlank() } ?: "Contract Test Report"
        // If the brand logo given here cannot be loaded, the header img's onerror handler swaps in
        // reportLogo.
        val reportBrandLogo = firstTestSuite.getAttribute("brandLogoImagePath").takeIf { !it.isNullOrBlank() } ?: ""
        val reportBrandLogoAltText = firstTestSuite.getAttribute("brandLogoAltText").takeIf { !it.isNullOrBlank() } ?: "Contractly"
        // Relative path to the bundled logo that copyImages writes next to the page; the brand
        // image uses it as its fallback src.
        val reportLogo = "assets/report/img/ralraro-logo.png"

        //Report Header Values
        var totalTests = 0
        var totalErrors = 0
        var totalFailures = 0
        var totalSkipped = 0
        // Totals are summed across every testsuite, using each suite's own counter attributes.
        var totalTime = 0.0

        // Loop through each <testsuite> element to perform calculations
        for (i in 0 until testSuites.length) {
            // The cast holds because the list comes from a query by tag name, so every node in it
            // is an element.
            val testSuite = testSuites.item(i) as Element
            // toIntOrNull makes a missing, blank or non-numeric attribute count as zero instead of
            // throwing: suites with tests="4" and tests="abc" add up to 4.
            totalTests += testSuite.getAttribute("tests").toIntOrNull() ?: 0
            totalErrors += testSuite.getAttribute("errors").toIntOrNull() ?: 0
            totalFailures += testSuite.getAttribute("failures").toIntOrNull() ?: 0
            totalSkipped += testSuite.getAttribute("skipped").toIntOrNull() ?: 0
            // time is parsed as a double and summed, so 1.5 and 2.25 give 3.75; it is rounded to
            // two decimals only when it is written.
            totalTime += testSuite.getAttribute("time").toDoubleOrNull() ?: 0.0
        }

        // Calculate success rate
        val successRate =
            if (totalTests > 0) (totalTests - totalFailures).times(100).div(totalTests) else 100


        // Determine test report summary color and icon based on test success
        val isTestSuccess = totalFailures > 0
        // isTestSuccess is true as soon as any suite reports a failure, and then the summary bar
        // gets the pink background and the reject star; errors alone leave it green. The color
        // strings carry their own trailing semicolon because the CSS template inserts the value
        // with none after it.
        val testReportSummaryColor = if (isTestSuccess) "#f9e2e4;" else "#d4edda;"
        // The two snippets differ only in the star background class and in the white cross or tick
        // image, both sized by the approve and reject CSS rules.
        val summaryIcon = if (isTestSuccess) {
            "<div class=\"reject-bg\">\n" +
                    "                        <img src=\"assets/report/img/white-x.png\" class=\"reject-cross\">\n" +
                    "                    </div>"
        } else {
            "<div class=\"approve-bg\">\n" +
                    "                        <img src=\"assets/report/img/white-tick.png\" class=\"approve-tick\">\n" +
                    "                    </div>"
        }

        // The writer is opened only after parsing and totalling succeed. use closes it, flushing
        // buffered output, even if a later write throws; in that case a truncated page is left on
        // disk. Naming UTF-8 makes the encoding independent of the platform default.
        OutputStreamWriter(FileOutputStream(htmlFile), "UTF-8").use { writer ->
            // Write the initial part of the HTML document
            writer.write(
                """
                <!DOCTYPE html>
                <html>
                <head>
                <title>${reportProgName.escapeHTML()}</title>
                <style>
                    body { font-family: "Roboto", Helvetica, 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif; margin: 0; padding: 0; background-color: #f0f0f0; }
                    .container { width: 90%; margin: 20px auto; }
                    
                    .report-header-title {
                        font-family: "Roboto", Helvetica;
                        font-weight: 500;
                        color: #0d2548;
                        font-size: 28px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                        margin-right: 130px;
                    }
                
                    .report-header {
                      background-color: #fff;
                      display: flex;
                      justify-content: space-between;
                      align-items: center;
                      padding: 10px 20px;
                      box-shadow: 0 2px 4px rgba(0,0,0,0.1);
                    }
                    
                    .spec-file-name {
                        font-family: "Roboto", Helvetica;
                        font-weight: 700;
                        color: #0d2548;
                        font-size: 32px;
                        letter-spacing: -0.64px;
                        line-height: normal;
                    }
                
                    h1 {
                      font-size: 36px;
                      color: #333;
                    }
                
                    .header-icons.kt {
                      /* Adjust as needed */
                    }
                
                    .icon {
                      font-size: 24px;
                      margin-left: 15px;
                      cursor: pointer;
                    }
                    
                    .summary { background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 2px 4px rgba(0,0,0,0.1); }
                    .summary-table { width: 100%; border-collapse: collapse; }
                    .summary-table th, .summary-table td { text-align: left; padding: 8px; }
                    .summary-table th { background-color: #4CAF50; color: white; }
                    .summary-table td { background-color: #ebf5eb; }
                    .summary-table tr:nth-child(even) { background-color: #f2f2f2; }
                    
                    .test-report-summary {
                        background-color: $testReportSummaryColor
                        padding: 10px;
                        display: flex;
                    }

                    .test-report-summary h1 {
                        margin: 0;
                        padding: 0;
                        color: #333;
                        margin-top:20px;
                        margin-bottom:20px;
                        margin-left:15px;
                    }

                    .test-report-results {
                        display: flex;
                        justify-content: flex-start;
                        align-items: left;
                        flex-wrap: wrap;
                        gap: 50px;
                        font-size: 18px;
                        margin-top: 10px;
                        margin-bottom: 20px;
                        gap: 45px;
                        margin-left:15px;
                    }
                    
                    .failed-label {
                         color: #ef4444;
                    }
                    
                    .skipped-label {
                         color: #ca8a04;
                    }
                    
                    .default-label {
                         color: #4b5563;
                    }
                    
                    .success-rate-label {
                         color: #16a34a;
                    }
                    
                    .status-label {
                        margin-left:5px;
                        margin-right:5px;
                        font-weight: 400;
                        font-size: 18px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                    }

                    .test-failed,
                    .test-errors,
                    .test-skipped,
                    .test-success,
                    .test-time,
                    .test-total {
                        display: flex;
                        align-items: center;
                    }

                    .test-failed {
                        color: #721c24;
                    }

                    .test-success {
                        color: #155724;
                    }

                    .test-skipped {
                        color: #856404;
                    }

                    .test-time {
                        color: #0c5460;
                    }

                    .test-total {
                        color: #383d41;
                    }
                    
                    .approve-reject-status {
                        margin-left:auto;  
                        margin-right:20px;
                    }
                    
                    .test-report-icon {
                        height: 100px;
                        width: auto;
                        margin-left: auto; /* This pushes the icon to the right */
                        margin-right:100px;
                    }
                    
                    .approve-bg {
                        width: 70px;
                        height: 70px;
                        background-image: url(assets/report/img/approve-star.svg);
                        background-size: 100% 100%;
                    }
                    
                    .approve-tick {
                        position: relative;
                        width: 34px;
                        height: 24px;
                        top: 23px;
                        left: 18px;
                    }
                    
                    .reject-bg {
                        width: 70px;
                        height: 70px;
                        background-image: url(assets/report/img/reject-star.svg);
                        background-size: 100% 100%;
                    }
                    
                    .reject-cross {
                        position: relative;
                        width: 34px;
                        height: 24px;
                        top: 23px;
                        left: 18px;
                    }
                    
                    .test-name {
                        font-family: "Roboto", Helvetica;
                        font-weight: 550;
                        color: #0d2548;
                        font-size: 18px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                        display: flex;
                        gap: 20px;
                        margin-top:10px;
                    }
                    
                    .spec-file-name {
                        font-size: x-large;
                        font-weight: normal;
                    }
                    
                    .passed-test-label-wrapper {
                        width: 49px;
                        height: 24px;
                        background-color: #bbf7d0;
                        border-radius: 34px;
                    }
                    
                    .passed-test-label {
                        position: relative;
                        height: 16px;
                        top: 4px;
                        left: 8px;
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #16a34a;
                        font-size: 14px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                    }
                    
                    .failed-test-label-wrapper {
                        width: 40px;
                        height: 24px;
                        background-color: #fee2e2;
                        border-radius: 34px;
                    }
                    
                    .failed-test-label {
                        position: relative;
                        height: 16px;
                        top: 4px;
                        left: 8px;
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #ef4444;
                        font-size: 14px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                    }
                    
                    .skipped-test-label-wrapper {
                        width: 66px;
                        height: 24px;
                        background-color: #fefbd2;
                        border-radius: 34px;
                    }
                    
                    .skipped-test-label {
                        position: relative;
                        height: 16px;
                        top: 4px;
                        left: 8px;
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #ca8a04;
                        font-size: 14px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                    }
                    
                    .test-duration { 
                        width: 49px;
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #4b5563;
                        font-size: 16px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                        margin-left:auto; 
                        margin-right:40px;
                    }
                    
                    .testcase { background-color: #ffffff; margin-top: 10px; padding: 20px; border-radius: 8px; box-shadow: 0 1px 3px rgba(0,0,0,0.1); }
                    .testcase h2 { color: #333; margin: 0; }
                    .failure { color: #D32F2F; }
                    .success { color: #388E3C; font-size: 1.2em; font-weight: bold; }
                    .error-message { margin: 10px 0; padding: 10px; background-color: #ffdada; border-left: 3px solid #D32F2F; border-radius: 4px; }
                    .skipped-message {
                        margin: 10px 0;
                        padding: 10px;
                        background-color: #fff9c4;
                        border-left: 3px solid #FBC02D;
                        border-radius: 4px;
                    }
                    .icon-fail { 
                        color: #D32F2F; 
                        margin-right: 5px; 
                        padding: 4px; /* Increased padding for a larger icon */
                        align-items: center;
                        justify-content: center;
                        width: 30px; /* Adjust width as needed */
                        height: 30px; /* Adjust height as needed */
                    }
                    .icon-pass { 
                        color: #388E3C; 
                        margin-right: 5px; 
                        padding: 4px; /* Increased padding for a larger icon */
                        align-items: center;
                        justify-content: center;
                        width: 30px; /* Adjust width as needed */
                        height: 30px; /* Adjust height as needed */
                    }
                    .icon-skipped {
                        color: #FBC02D; /* Deep yellow color for the icon */
                        margin-right: 5px;
                        padding: 4px; /* Increased padding for a larger icon */
                        align-items: center;
                        justify-content: center;
                        width: 30px; /* Adjust width as needed */
                        height: 30px; /* Adjust height as needed */
                        font-size: 150%;
                    }
                    .collapse { display: none; }
                    .message-details-block:hover { cursor: pointer; }
                    .message-details-title, .step-details-title-text {
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #3577da;
                        font-size: 16px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                     }
                     
                    .actual-message { white-space: pre-wrap; white-space: -moz-pre-wrap; white-space: -pre-wrap; white-space: -o-pre-wrap; word-wrap: break-word; }
                    
                    .precondition-message {
                        cursor: pointer;
                        display:flex;
                        flex-wrap: wrap;
                    }
                    
                    .precondition-message-expander {
                        margin-left:auto;
                    }
                    
                    .footer { 
                        display:flex;
                        margin-top:20px;
                        justify-content: space-between;
                        align-items: center;
                    }
                    
                    .generated-on {
                        display: flex;
                    }
                    
                    .generated-on-text {
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #9da6ab;
                        font-size: 12px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                    } 
                    
                    .generated-on-date {
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #4b5563;
                        font-size: 12px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                        margin-left: 2px;
                    }
                    
                    .powered-by-ralraro {
                        width: 174px;
                        height: 24px;
                        display:flex
                    }
                    
                    .powered-by-text {
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #4b5563;
                        font-size: 12px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                        margin-top: 7px;
                    }
                    
                    .ralraro-version {
                        margin-left: 15px;
                        font-weight: 700
                    }
                    
                    .ralraro-logo {
                        position: relative;
                        width: 102px;
                        height: 24px;
                        left: 10px;
                        object-fit: cover;
                    }
                    
                    .copyright {
                        display:flex;
                    }
                    
                    .copyright-text {
                        font-family: "Roboto", Helvetica;
                        font-weight: 400;
                        color: #4b5563;
                        font-size: 12px;
                        letter-spacing: 0;
                        line-height: normal;
                        white-space: nowrap;
                    } 
                    .copyright-symbol {
                        position: relative;
                        width: 10px;
                        height: 10px;
                        top: 2px;
                        margin-left: 2px;
                        margin-right: 2px;
                    }
                    
                    .expander-arrow {
                        width: 14px;
                        height: 8px;
                        float:right;
                        margin-right: 20px;
                        vertical-align:sub;
                    }
                    
                    .precondition-expander-arrow-icon {
                        width: 14px;
                        height: 8px;
                        margin-right: 50px;
                    }
                    
                    .push-to-next-line {
                      flex-basis: 100%; /* This will take full width forcing subsequent items to the next line */
                      /* or you could use width: 100%; */
                    }
                </style>
                </head>
                <body>
                <div class="container">
                <header class="report-header" id="report-header">
                    <img 
                        id="report-header-brand-logo"
                        width="180" 
                        height="50" 
                        src="${reportBrandLogo.escapeHTML()}"
                        alt="${reportBrandLogoAltText.escapeHTML()}"
                        onerror="this.src='$reportLogo'"
                    />   
                    <h1 class="report-header-title" id="report-header-title">
                        ${reportTitle.escapeHTML()} 
                    </h1>
                    <div class="header-icons">
                        <img width="24" style="border: 1px solid; padding: 7px; cursor: pointer;" onclick="window.print();"  src="assets/report/img/download.svg" alt="Acme Logo" />
                    </div>
                </header>
                """.trimIndent()
            )

            // Report Summary
            val formattedTime = String.format("%.2f", totalTime)
            // The success rate weighs only failures against total tests, with integer division
            // that drops the fraction: 7 tests with 2 failures give 5*100/7 = 71, and zero tests
            // show 100. Errors and skips do not lower it. The total time goes through
            // String.format with the default locale, so 3.14159 becomes 3.14, or 3,14 under a
            // locale that uses decimal commas.
            val testSummaryHead =  """
                <div class="test-report-summary">
                    <div class="test-report-results">
                        <span class="test-success"><img src="assets/report/img/green-tick-circle.svg"><span class="status-label success-rate-label">Success Rate</span> $successRate%</span>
                        <span class="test-failed"><img src="assets/report/img/x-circle-red.svg"><span class="status-label failed-label">Failed</span> $totalFailures</span>
                        <span class="test-errors"><img src="assets/report/img/alert-triangle.svg"><span class="status-label default-label">Errors</span> $totalErrors</span>
                        <span class="test-skipped"><img src="assets/report/img/slash_circle.svg"><span class="status-label skipped-label">Skipped</span> $totalSkipped</span>
                        <span class="test-time"><img src="assets/report/img/clock.svg"><span class="status-label default-label">Total Time</span> ${formattedTime}s</span>
                        <span class="test-total"><img src="assets/report/img/clipboard.svg"><span class="status-label default-label">Total Tests</span> $totalTests</span>
                    </div>
                    <div class="approve-reject-status">
                        $summaryIcon
                    </div>
                </div>
                <div class="test-summary" id="test-summary">
                """.trimIndent()
            // This block ends by opening the test-summary div, and all spec sections below are
            // written inside it.
            writer.write(testSummaryHead)

            // Collects every testcase in the document in document order, regardless of which
            // testsuite holds it.
            val testCaseNodes = doc.getElementsByTagName("testcase")
            // mutableMapOf keeps insertion order, so spec sections appear in the order each
            // specName is first seen, and cases keep their document order within a spec.
            val testCasesBySpec = mutableMapOf<String, MutableList<Element>>()

            for (i in 0 until testCaseNodes.length) {
                val testCase = testCaseNodes.item(i) as Element
                // Cases that lack a specName attribute all fall into one shared group, since
                // getAttribute returns the same empty value for each of them.
                val specName = testCase.getAttribute("specName")!!
                // getOrDefault returns either the existing list or a fresh one. Writing it back
                // with also is what stores a fresh list; storing an existing list again changes
                // nothing.
                testCasesBySpec.getOrDefault(specName, mutableListOf())
                    .apply { add(testCase) }.also { testCasesBySpec[specName] = it }
            }

            // Numbering is one-based and hierarchical: the second spec's third case is labelled
            // 2.3, and its section heading reads "2. Specification file: ...".
            testCasesBySpec.keys.forEachIndexed { specIndex, specName ->
                writer.write("<br/><p class=\"spec-file-name\">${specIndex + 1}. Specification file: ${specName.escapeHTML()}</p><br/>")
                // getValue cannot miss here, because the loop runs over the map's own keys.
                testCasesBySpec.getValue(specName).forEachIndexed { tcIndex, testCase ->
                    val testCaseName =
                        "${specIndex + 1}.${tcIndex + 1} ${testCase.getAttribute("name").escapeHTML()}"
                    // Per-case time is shown as the raw attribute text with an "s" appended and is
                    // not reformatted like the total; an absent attribute shows just "s".
                    val duration = testCase.getAttribute("time")
                        .let { "<span class=\"test-duration\"><img src=\"assets/report/img/clock.svg\" style=\"margin-right:5px; vertical-align:sub;\" />${it.escapeHTML()}s</span>\n" }
                    // Each outcome is detected by the presence of a child element of that name,
                    // searched among all descendants of the case.
                    val failureNodes = testCase.getElementsByTagName("failure")
                    val errorNodes = testCase.getElementsByTagName("error")
                    val skippedNodes = testCase.getElementsByTagName("skipped")
                    val isFail = failureNodes.length > 0
                    val isError = errorNodes.length > 0
                    val isSkipped = skippedNodes.length > 0
                    val stepDetails = collectProperties(testCase)
                    // Status label priority: a failure or error shows Fail, otherwise a skipped
                    // element shows Skipped, else Pass. A case with both failure and skipped
                    // elements is labelled Fail.
                    val status = when {
                        isFail || isError -> failLabel()
                        isSkipped -> skippedLabel()
                        else -> passLabel()
                    }

                    writer.write("<div class=\"testcase\">\n")
                    // The name, the status label and the duration share one flex row styled by
                    // .test-name.
                    writer.write("<div class=\"test-name\">$testCaseName $status $duration</div>\n")

                    // Only the first failure element's text is shown. Its trace is cut at the
                    // first JUnit AssertionFailureBuilder frame and the opentest4j exception
                    // prefix is removed. For example, "org.opentest4j.AssertionFailedError: code
                    // mismatch ==> expected: <200> but was: <500>" followed by that frame ends up
                    // as "code mismatch" with a trailing line break.
                    if (isFail) {
                        val error =
                            failureNodes.item(0).textContent.trim()
                                .substringBefore("at org.junit.jupiter.api.AssertionFailureBuilder")
                                .replace("org.opentest4j.AssertionFailedError:", "")

                        // The expected/but-was clause is removed with a regex whose .* does not
                        // cross line breaks. Escaping runs before newlines become <br/>, so the
                        // inserted tags are not escaped themselves.
                        writer.write(
                            "<div class=\"error-message\">${
                                error.replace(
                                    "==> expected: <.*> but was: <.*>".toRegex(),
                                    "",
                                )
                                    .escapeHTML()
                                    .replace("\n", "<br/>").trim()
                            }</div>\n",
                        )
                    } else if (isSkipped) {
                        // The skip reason comes from the message attribute of the first skipped
                        // element; a missing attribute gives an empty string.
                        val skippedMessage =
                            skippedNodes.item(0).attributes?.getNamedItem("message")?.textContent
                                ?: ""
                        // A blank reason writes nothing, so a skipped case may show only its
                        // label.
                        if (skippedMessage.isNotBlank()) {
                            writer.write("<div class=\"skipped-message\">${skippedMessage.escapeHTML()}</div>\n")
                        }
                    }

                    // Step details are written only for passed and failed cases. Any error or
                    // skipped element suppresses them, even when the case also has a failure. An
                    // error-only case therefore shows its Fail label with no message and no steps.
                    if (!isSkipped && !isError) {
                        // The outer message-details-block and message-details divs are written
                        // even when the case has no property elements, in which case they stay
                        // empty.
                        writer.write("<div class=\"message-details-block\">\n")
                        writer.write("<div class=\"message-details\">\n")

                        // Each step renders as a clickable h4 title followed directly by its
                        // collapsed body div; the page script relies on this sibling order to find
                        // the body that a title toggles.
                        stepDetails.forEachIndexed { stepIndex, stepDetail ->
                            val isDetail = stepDetail.error().isNotEmpty()
                            // A step's skip flag wins over its error text, so a skipped step that
                            // has an error still gets the skipped icon. A step is shown as failed
                            // when error() is non-empty, and as passed otherwise.
                            val (tickIcon, iconClass) = if (stepDetail.isSkipped()) {
                                Triple(skippedIcon, "icon-skipped", "skipped-message")
                            } else if (isDetail) {
                                Triple(failIcon, "icon-fail", "error-message")
                            } else {
                                Triple(passIcon, "icon-pass", "")
                            }
                            // Skipped step icons get an inline 180% font size on top of the
                            // icon-skipped class. Step names are escaped, while the icon and
                            // expander markup are inserted as raw HTML.
                            writer.write(
                                """
                            <h4 class="step-details-title">
                                <span style="${if (stepDetail.isSkipped()) "font-size: 180%;" else ""}" 
                                      class="$iconClass">
                                    $tickIcon
                                </span>
                                <span class="step-details-title-text">
                                    ${stepDetail.name().escapeHTML()}
                                </span>${expanderIcon()}
                            </h4>
                        """.trimIndent(),
                            )
                            // The body starts hidden by the collapse class (display: none) and is
                            // revealed only by a click on the title written before it.
                            writer.write("<div class=\"message-detail-body collapse\">\n")
                            // A blank message still leaves an empty body div, so the title stays
                            // clickable but expands to nothing.
                            if (stepDetail.message().isNotBlank()) {
                                // The pre element with the actual-message class keeps the
                                // message's line breaks and spacing while still wrapping long
                                // lines.
                                writer.write("<pre class=\"actual-message\">${stepDetail.message().escapeHTML()}</pre>\n")
                                // The br separator goes only between steps: with three steps that
                                // have messages, steps one and two get one and the last does not.
                                if (stepIndex < stepDetails.size - 1) {
                                    writer.write("<br>\n")
                                }
                            }
                            writer.write("</div>\n")
                        }
                        // Closes message-details and then message-details-block.
                        writer.write("</div>\n</div>\n")
                    }
                    // Closes the testcase div for every case, whichever branches above ran.
                    writer.write("</div>\n")
                }
            }

            // The footer timestamp is taken when this block is written, so it shows the time of
            // rendering, not the time the tests ran; the version is the constructor value.
            writer.write(
                """
                <div class="footer">
                   <div class="generated-on">
                     <div class="generated-on-text">Generated on: </div>
                     <div class="generated-on-date">${currentTimestamp()}</div>
                   </div>
                    <div class="powered-by-ralraro">
                      <div class="powered-by-text">Powered by</div>
                      <img class="ralraro-logo" src="assets/report/img/ralraro-logo.png">
                      <p class="powered-by-text ralraro-version">[$version]</p>
                    </div>
                    <div class="copyright">
                      <div class="copyright-text">Copyright</div>
                      <img class="copyright-symbol" src="assets/report/img/copyright-symbol.svg">
                      <div class="copyright-text">All Rights Reserved</div>
                    </div>
                </div>
                """.trimIndent()
            )

            // The script waits for DOMContentLoaded and then binds click handlers by class. For
            // step titles, the handler walks forward through the title's next siblings and toggles
            // collapse on the first message-detail-body it meets, which is the body written right
            // after that title.
            writer.write("<script>\n" +
                    "  document.addEventListener('DOMContentLoaded', (event) => {\n" +
                    "    function findSiblingWithClass(element, className) {\n" +
                    "        let sibling = element.nextElementSibling;\n" +
                    "\n" +
                    "        while (sibling) {\n" +
                    "            if (sibling.classList.contains(className)) {\n" +
                    "                return sibling;\n" +
                    "            }\n" +
                    "            \n" +
                    "            console.log(classList);\n" +
                    "            \n" +
                    "            sibling = sibling.nextElementSibling;\n" +
                    "        }\n" +
                    "\n" +
                    "        return null;\n" +
                    "    }\n" +
                    "    \n" +
                    "    function toggleCollapseMessageDetails() {\n" +
                    "      let detailDiv = findSiblingWithClass(this, 'message-details');\n" +
                    "                            \n" +
                    "      if (detailDiv) {\n" +
                    "        detailDiv.classList.toggle('collapse');\n" +
                    "      }\n" +
                    "    }\n" +
                    "\n" +
                    "    function toggleCollapseIndividualMessageDetails() {\n" +
                    "      let detailDiv = findSiblingWithClass(this, 'message-detail-body');\n" +
                    "                            \n" +
                    "      if (detailDiv) {\n" +
                    "        detailDiv.classList.toggle('collapse');\n" +
                    "      }\n" +
                    "    }\n" +
                    "    \n" +
                    "  \n" +
                    "    function toggleCollapsePreConditionMessageDetails() {\n" +
                    "      let detailDiv = this.querySelector('.precondition-message-details')\n" +
                    "                            \n" +
                    "      if (detailDiv) {\n" +
                    "        detailDiv.classList.toggle('collapse');\n" +
                    "      }\n" +
                    "    } \n" +
                    "\n" +
                    "    const messageDetailsTitles = document.querySelectorAll('.message-details-title');\n" +
                    "    messageDetailsTitles.forEach(messageDetailsTitle => {\n" +
                    "      messageDetailsTitle.addEventListener('click', toggleCollapseMessageDetails);\n" +
                    "    });\n" +
                    "\n" +
                    "    const individualMessageDetailTitles = document.querySelectorAll('.step-details-title');\n" +
                    "    individualMessageDetailTitles.forEach(individualMessageDetailTitle => {\n" +
                    "      individualMessageDetailTitle.addEventListener('click', toggleCollapseIndividualMessageDetails);\n" +
                    "    });\n" +
                    "    \n" +
                    "    const preConditionMessages = document.querySelectorAll('.precondition-message');\n" +
                    "    preConditionMessages.forEach(preConditionMessage => {\n" +
                    "      preConditionMessage.addEventListener('click', toggleCollapsePreConditionMessageDetails);\n" +
                    "    });\n" +
                    "  });\n" +
                    "</script>")
            // Closes the container div and the document; the script sits inside the container,
            // ahead of these closing tags.
            writer.write("</div></body></html>")
        }
    }

    /**
     * Builds the down-arrow image; the default class floats it to the right end of a step title.
     */
    private fun expanderIcon(className: String = "expander-arrow") =
        "<img class=\"$className\" src=\"assets/report/img/expander-arrow-down.svg\">"

    /**
     * Wraps every property element found anywhere under the case, in document order, as a
     * StepDetail. A case with no property elements yields an empty list and so shows no step rows.
     */
    private fun collectProperties(testCase: Element): List<StepDetail> {
        val propertiesNodeList = testCase.getElementsByTagName("property")
        return (0 until propertiesNodeList.length).mapNotNull { propertiesNodeList.item(it) as Element }
            .map { propertyElement ->
                StepDetail(propertyElement)
            }
    }

    /**
     * Green pill label; the fixed width of its wrapper in the CSS is sized for the word Pass.
     */
    private fun passLabel(): String {
        return """
            <div class="passed-test-label-wrapper">
                <div class="passed-test-label">Pass</div>
            </div>
        """.trimIndent()
    }

    /**
     * Red pill label, used for both failures and errors.
     */
    private fun failLabel(): String {
        return """
            <div class="failed-test-label-wrapper">
                <div class="failed-test-label">Fail</div>
            </div>
        """.trimIndent()
    }
    /**
     * Yellow pill label for skipped cases, with a wider wrapper for the longer word.
     */
    private fun skippedLabel(): String {
        return """
            <div class="skipped-test-label-wrapper">
                <div class="skipped-test-label">Skipped</div>
            </div>
        """.trimIndent()
    }

    /**
     * Formats the JVM's current local time with English day and month names whatever the default
     * locale is: a three-letter weekday, a three-letter month, a two-digit day, a four-digit year,
     * and a 12-hour clock with AM or PM and no space before it.
     */
    private fun currentTimestamp(): String {
        val timeFormat = DateTimeFormatter.ofPattern("EEE, MMM dd yyyy h:mma", Locale.ENGLISH)
        return LocalDateTime.now().format(timeFormat)
    }
}
