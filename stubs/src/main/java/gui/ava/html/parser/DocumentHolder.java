// Stands in for the parsed-document holder of the html2image 2 library (gui.ava.html.parser), which no
// registry here serves: it hands the loaded HTML to the renderer.
package gui.ava.html.parser;

import gui.ava.html.image.generator.HtmlImageGenerator;

public interface DocumentHolder {

    HtmlImageGenerator getGenerator();
}
