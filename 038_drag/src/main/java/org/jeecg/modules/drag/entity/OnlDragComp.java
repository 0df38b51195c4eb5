package org.jeecg.modules.drag.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A component of the dashboard designer's palette (table onl_drag_comp); the page component
 * routes name it as their answer's type.
 */
@Data
public class OnlDragComp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
}
