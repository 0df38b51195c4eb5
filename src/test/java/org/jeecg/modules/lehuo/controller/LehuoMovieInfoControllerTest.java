/*
 * Checks which stage-show rows the dramas list returns. Each case adds one movie row under a fresh
 * id with a given flag and status, then asks the dramas list for that id alone and counts the
 * records. A count of 1 means the row was kept and 0 that it was filtered out. The four cases
 * cover two kept shows, one row dropped for its kind and one dropped for its missing status.
 */
package org.jeecg.modules.lehuo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.jeecg.common.constant.CommonConstant;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The dramas list keeps the stage shows (not films or series) that are not started, running or coming soon. */
class LehuoMovieInfoControllerTest extends ServerTestBase {

    private int listed(Integer flag, Integer status) throws Exception {
        // A dashless UUID gives each call its own row, so the count below cannot pick up rows left
        // by earlier runs or by the other cases.
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject movie = new JSONObject();
        movie.put("id", id);
        movie.put("flag", flag);
        movie.put("status", status);
        mockMvc.perform(post("/lehuo/movie/add").header("X-Access-Token", adminToken()).contentType(MediaType.APPLICATION_JSON)
                .content(movie.toJSONString()));
        // Filtering by the new id narrows the page to this one row, so the answer can only be 1 or
        // 0.
        String body = mockMvc.perform(get("/lehuo/movie/listDramas").header("X-Access-Token", adminToken()).param("id", id))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSON.parseObject(body).getJSONObject("result").getJSONArray("records").size();
    }

    @Test
    void dramasAreStageShowsOfTheThreeStatuses() throws Exception {
        assertEquals(1, listed(CommonConstant.MOVIE_FLAG_HUAJU, CommonConstant.MOVIE_STATUS_GOING));
        assertEquals(1, listed(CommonConstant.MOVIE_FLAG_XIQU, CommonConstant.MOVIE_STATUS_WILL));
        assertEquals(0, listed(CommonConstant.MOVIE_FLAG_MOVIE, CommonConstant.MOVIE_STATUS_GOING), "a film");
        assertEquals(0, listed(CommonConstant.MOVIE_FLAG_HUAJU, null), "no status");
    }
}
