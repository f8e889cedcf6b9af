/*
 * Plain data holder for one chat message: content, sender, recipient, type, date and name, all
 * kept as strings and read or written through getters and setters.
 */
package com.taldario.hiup.model;

public class classMensagem {
    private String Nome;
    private String Remetente;
    private String Destinatario;
    private String Conteudo;
    private String Tipo;
    private String Data;

    public classMensagem() {
    }

    /**
     * The parameters come in a different order from the fields: content, recipient, sender, date,
     * name, then type. Callers must pass them in this order or the values end up in the wrong
     * fields.
     */
    public classMensagem(String Cont, String Dest, String Rem, String data, String nome, String t){
        this.Conteudo = Cont;
        this.Destinatario = Dest;
        this.Remetente = Rem;
        this.Data = data;
        this.Nome = nome;
        this.Tipo = t;
    }
    public String getCont() {
        return this.Conteudo;
    }
    public void setNome(String n) {
        this.Nome = n;
    }
    public String getTipo() {
        return this.Tipo;
    }
    public void setTipo(String t) {
        this.Tipo = t;
    }

    public String getNome() {
        return this.Nome;
    }

    public void setCont(String cont) {
        this.Conteudo = cont;
    }

    public String getDestinatario() {
        return this.Destinatario;
    }

    public void setDestinatario(String dest) {
        this.Destinatario = dest;
    }

    public String getRemetente() {
        return this.Remetente;
    }

    public void setRemetente(String rem) {
        this.Remetente = rem;
    }

    /**
     * The date's getter is spelled getDtA and its setter setDta, so the two do not form a matching
     * bean property pair.
     */
    public String getDtA() {
        return this.Data;
    }

    public void setDta(String dta) {
        this.Data = dta;
    }
}
