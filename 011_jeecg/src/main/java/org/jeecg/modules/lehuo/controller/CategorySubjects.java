/*
 * Plain holder pairing a title with a list of CbaSubject entities, filled and read through its
 * setters and getters; its fields are package-private.
 */
package org.jeecg.modules.lehuo.controller;

import java.util.List;

import org.jeecg.modules.lehuo.entity.CbaSubject;

class CategorySubjects {
    String title;
    List<CbaSubject> subjects;

    public void setTitle(String title) {
        this.title=title;
    }
    public void setSubjects(List<CbaSubject> subjects) {
        this.subjects=subjects;
    }

    public  List<CbaSubject> getSubjects() {
        return this.subjects;
    }

    public String getTitle() {
        return this.title;
    }
}
