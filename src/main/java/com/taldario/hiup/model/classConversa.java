package com.taldario.hiup.model;

/**
 * One row of a list: a conversation, a friend, a group or a group member. telefone carries the
 * phone, or the group ID for groups; tipo is "Conversa" or "Grupo" where the list mixes them.
 */
public class classConversa {
    private String title;
    private String telefone;
    private String thumbnailUrl;
    private String data;
    private String tipo;

    public classConversa() {
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTelefone() {
        return this.telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTipo() {
        return this.tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
