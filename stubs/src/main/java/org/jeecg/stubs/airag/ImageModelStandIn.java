package org.jeecg.stubs.airag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.jeecg.config.shiro.IgnoreAuth;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * STAND-IN for an outside image model (an OpenAI-compatible images API), which can't be had here.
 * A model row of airag_model whose base_url is http://localhost:PORT/stand-in/llm/v1 points at it.
 * It draws n PNG images of the asked size (width*height or WIDTHxHEIGHT, 256*256 when none), each
 * showing the prompt it was sent (and, for an edit, how many reference images), as b64_json.
 */
@IgnoreAuth
@RestController
@RequestMapping("/stand-in/llm/v1/images")
public class ImageModelStandIn {

    @PostMapping("/generations")
    public JSONObject generations(@RequestBody JSONObject body) throws IOException {
        return draw(body, body.getString("prompt"));
    }

    @PostMapping("/edits")
    public JSONObject edits(@RequestBody JSONObject body) throws IOException {
        JSONArray images = body.getJSONArray("image");
        return draw(body, body.getString("prompt") + " [" + (images == null ? 0 : images.size()) + " image(s)]");
    }

    private JSONObject draw(JSONObject body, String text) throws IOException {
        String[] size = body.getString("size") == null ? new String[]{"256", "256"} : body.getString("size").split("[*x]");
        int width = Math.min(Integer.parseInt(size[0].trim()), 2048);
        int height = Math.min(Integer.parseInt(size[1].trim()), 2048);
        int count = body.getIntValue("n") <= 0 ? 1 : Math.min(body.getIntValue("n"), 4);
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            g.drawString(i + "/" + count + " " + text, 4, 20);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            data.add(Map.of("b64_json", Base64.getEncoder().encodeToString(png.toByteArray()), "revised_prompt", text));
        }
        JSONObject response = new JSONObject();
        response.put("created", System.currentTimeMillis() / 1000);
        response.put("data", data);
        return response;
    }
}
