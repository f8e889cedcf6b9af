package com.taldario.hiup.model;

import java.util.ArrayList;

/**
 * A saved broadcast list: its id in the encaminhamentos table, name, last change and the phones
 * it sends to.
 */
public class Transmissao {
    private String id;
    private String nome;
    private String data;
    private ArrayList<String> destinatarios;

    public Transmissao() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return this.nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public ArrayList<String> getDestinatarios() {
        return this.destinatarios;
    }

    public void setDestinatarios(ArrayList<String> destinatarios) {
        this.destinatarios = destinatarios;
    }
}
