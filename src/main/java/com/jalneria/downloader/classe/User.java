/*
 * Mutable holder of three strings (token, nom, prenom), each with a getter and a setter; all three
 * stay null until set after the no-argument constructor.
 */
package com.jalneria.downloader.classe;

public class User {
    String token;
    String nom;
    String prenom;

    public User()
    {}

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }
}
