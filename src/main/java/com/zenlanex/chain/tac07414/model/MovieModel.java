/*
 * Plain holder for one movie from the movie API; its fields are Strings that start null.
 */
package com.zenlanex.chain.tac07414.model;

/**
 * 動画（/api/movie の1件）
 */
public class MovieModel {
    private String id = null;
    private String comment = null;
    private String imagePath = null;
    /**
     * MovieFragment passes this to ImageFragment when the row is tapped.
     */
    private String moviePath = null;

    public void setId(String id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getMoviePath() {
        return moviePath;
    }

    public void setMoviePath(String moviePath) {
        this.moviePath = moviePath;
    }
}
