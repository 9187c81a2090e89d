/*
 * Holds one company's tariffs as six entries, each made of two strings: an amount field and a
 * matching field ending in Des. Every field has a plain getter and setter, and no call order is
 * required.
 */
package it.quaravan.twist.reservationapp.model;

/**
 *
 * Contenitore per le tariffe di un'azienda: importo e descrizione di ogni voce
 */
public class Tariffe {

    /**
     * Amounts are kept as text, so any arithmetic on a tariff has to parse the string first and
     * cope with null or non-numeric values.
     */
    private String tariffeIscrizione;
    /**
     * Each Des field pairs with the amount field that has the same name without the suffix;
     * nothing in the class keeps the two in step.
     */
    private String tariffeIscrizioneDes;
    private String tariffeGiorno;
    private String tariffeGiornoDes;
    private String tariffeKm;
    private String tariffeKmDes;
    private String tariffeMin;
    private String tariffeMinDes;
    private String tariffeOra;
    private String tariffeOraDes;
    private String tariffeSosta;
    private String tariffeSostaDes;

    /**
     * Every getter returns null until its setter has run, so a partly filled instance gives null
     * for the entries that were never set.
     */
    public String getTariffeIscrizione() {
        return tariffeIscrizione;
    }

    public void setTariffeIscrizione(String tariffeIscrizione) {
        this.tariffeIscrizione = tariffeIscrizione;
    }

    public String getTariffeIscrizioneDes() {
        return tariffeIscrizioneDes;
    }

    public void setTariffeIscrizioneDes(String tariffeIscrizioneDes) {
        this.tariffeIscrizioneDes = tariffeIscrizioneDes;
    }

    public String getTariffeGiorno() {
        return tariffeGiorno;
    }

    public void setTariffeGiorno(String tariffeGiorno) {
        this.tariffeGiorno = tariffeGiorno;
    }

    public String getTariffeGiornoDes() {
        return tariffeGiornoDes;
    }

    public void setTariffeGiornoDes(String tariffeGiornoDes) {
        this.tariffeGiornoDes = tariffeGiornoDes;
    }

    public String getTariffeKm() {
        return tariffeKm;
    }

    public void setTariffeKm(String tariffeKm) {
        this.tariffeKm = tariffeKm;
    }

    public String getTariffeKmDes() {
        return tariffeKmDes;
    }

    public void setTariffeKmDes(String tariffeKmDes) {
        this.tariffeKmDes = tariffeKmDes;
    }

    public String getTariffeMin() {
        return tariffeMin;
    }

    public void setTariffeMin(String tariffeMin) {
        this.tariffeMin = tariffeMin;
    }

    public String getTariffeMinDes() {
        return tariffeMinDes;
    }

    public void setTariffeMinDes(String tariffeMinDes) {
        this.tariffeMinDes = tariffeMinDes;
    }

    public String getTariffeOra() {
        return tariffeOra;
    }

    public void setTariffeOra(String tariffeOra) {
        this.tariffeOra = tariffeOra;
    }

    public String getTariffeOraDes() {
        return tariffeOraDes;
    }

    public void setTariffeOraDes(String tariffeOraDes) {
        this.tariffeOraDes = tariffeOraDes;
    }

    public String getTariffeSosta() {
        return tariffeSosta;
    }

    public void setTariffeSosta(String tariffeSosta) {
        this.tariffeSosta = tariffeSosta;
    }

    public String getTariffeSostaDes() {
        return tariffeSostaDes;
    }

    /**
     * No setter checks, trims or converts its argument; text such as a currency symbol or unit is
     * kept exactly as passed.
     */
    public void setTariffeSostaDes(String tariffeSostaDes) {
        this.tariffeSostaDes = tariffeSostaDes;
    }
}
