package org.jeecg.modules.drag.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.web.servlet.ModelAndView;

/** The dashboard designer's and viewer's pages (/drag/index, /drag/view). */
class DragIndexControllerTest extends ServerTestBase {

    private ModelAndView page(String path) throws Exception {
        return mockMvc.perform(get(path).header("X-Access-Token", adminToken()).param("pageId", "p1"))
                .andReturn().getModelAndView();
    }

    @Test
    void theDesignerAndTheViewerOpenThePageInTheirEngine() throws Exception {
        ModelAndView designer = page("/drag/index");
        assertEquals("/drag/view/index", designer.getViewName());
        assertEquals("p1", designer.getModel().get("pageId"));
        assertEquals("DragEngine", designer.getModel().get("compName"));
        assertEquals("ViewEngine", page("/drag/view").getModel().get("compName"));
    }
}
