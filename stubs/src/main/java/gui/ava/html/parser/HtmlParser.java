// Stands in for the HTML parser of the html2image 2 library (gui.ava.html.parser), which no registry
// here serves; the served html2image 0.1.0 does the work (see HtmlParserImpl).
package gui.ava.html.parser;

public interface HtmlParser {

    void loadHtml(String html);
}
