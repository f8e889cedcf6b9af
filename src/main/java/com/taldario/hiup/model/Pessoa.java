/*
 * Plain holder for one nearby person, built with the empty constructor and filled through setters.
 * Every value is a String stored as given, with no checks, so each getter returns null until its
 * setter has run.
 */
package com.taldario.hiup.model;

/**
 * A person found near the user (HiScan, friends nearby). Distancia is in km, as text.
 */
public class Pessoa {
    private String Nome;
    private String Distancia;
    private String Sexo;
    private String Telefone;
    private String Foto;

    public Pessoa() {
    }

    public String getNome() {
        return this.Nome;
    }

    public void setNome(String nome) {
        this.Nome = nome;
    }

    public String getDistancia() {
        return this.Distancia;
    }

    public void setDistancia(String distancia) {
        this.Distancia = distancia;
    }

    public String getSexo() {
        return this.Sexo;
    }

    public void setSexo(String sexo) {
        this.Sexo = sexo;
    }

    public String getTelefone() {
        return this.Telefone;
    }

    public void setTelefone(String telefone) {
        this.Telefone = telefone;
    }

    public String getFoto() {
        return this.Foto;
    }

    public void setFoto(String foto) {
        this.Foto = foto;
    }
}
