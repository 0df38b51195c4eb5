/*
 * Serves the drag dashboard's lib and list static files straight from a resolved development
 * resources directory with caching disabled, so edits show without a rebuild. Nothing is
 * registered when that directory or its static/drag folder is missing.
 */
package org.jeecg.modules.drag.config;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.util.DevResourceLocator;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Slf4j
@Configuration(value = "dragDevResourceConfig")
public class DragDevResourceConfig implements WebMvcConfigurer {

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		File resourcesDir = DevResourceLocator.resolveResourceDir();
		if(resourcesDir==null){
			return;
		}
		File dragStaticDir = new File(resourcesDir, "static/drag");
		if(!dragStaticDir.isDirectory()){
			return;
		}
		String base = dragStaticDir.toURI().toString();
		// This guarantees that base + sub names a child path rather than a sibling one.
		if(!base.endsWith("/")){
			base = base + "/";
		}
		for(String sub : new String[]{"lib", "list"}){
			registry.addResourceHandler(new String[]{"/drag/" + sub + "/**"})
					.addResourceLocations(new String[]{base + sub + "/"})
					.setCachePeriod(0);
		}
		log.warn("大屏(drag)静态资源使用开发目录加载(热更新, 仅限开发): {}", dragStaticDir.getAbsolutePath());
	}
}
