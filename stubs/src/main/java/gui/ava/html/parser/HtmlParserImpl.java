// Stands in for the HTML parser of the html2image 2 library (gui.ava.html.parser), which no registry
// here serves: the HTML is loaded into the served html2image 0.1.0 generator (a Swing editor pane).
package gui.ava.html.parser;

import gui.ava.html.image.generator.HtmlImageGenerator;

public class HtmlParserImpl implements HtmlParser, DocumentHolder {

    private final HtmlImageGenerator generator = new HtmlImageGenerator();

    @Override
    public void loadHtml(String html) {
        generator.loadHtml(html);
    }

    @Override
    public HtmlImageGenerator getGenerator() {
        return generator;
    }
}
