/*
 * Checked exception that carries a short failure code and turns it into a user-facing Spanish
 * detail message. The constructor passes the code through a static lookup before storing it.
 * getMessage() therefore returns the text, while callers branch on the public code field. Codes
 * with no case fall back to a generic connection-failure text.
 */
package com.lorrenia.vpn.core;

public final class YottaFailure extends Exception {
    /**
     * Stored unchanged, so callers should compare against it rather than against the localized
     * message.
     */
    public final String code;

    public YottaFailure(String code) {
        // The lookup is static because the superclass call must run before instance state exists.
        // A null code makes the string switch throw NullPointerException.
        super(message(code));
        this.code = code;
    }

    private static String message(String code) {
        // Matching is exact and case-sensitive: for example, "Expired" skips every case and
        // reaches the default.
        switch (code) {
            case "permission_required":
                return "Android necesita tu autorizacion para crear la VPN.";
            case "platform_not_available":
                return "La API todavia no tiene habilitado el cliente Android.";
            case "expired":
                return "La activacion demoro demasiado. Reintenta para recuperar la operacion.";
            case "tunnel_unverified":
                return "No se pudo verificar trafico protegido. Reintentando sin abrir el tunel.";
            case "tunnel_stop_failed":
                return "No se confirmo la desconexion. Reintenta o usa Ajustes de VPN de Android.";
            case "private_dns_conflict":
                return "El DNS privado configurado impide verificar la VPN. Abre los ajustes y cambia DNS privado a Automatico. Yotta no cambiara este ajuste sin tu intervencion.";
            case "storage_failed":
                return "No se pudo abrir el almacenamiento seguro de este dispositivo.";
            case "license_not_supported":
                return "Esta licencia aun no admite la VPN.";
            case "license_invalid":
                return "La licencia no es valida o esta deshabilitada.";
            case "device_limit":
                return "La licencia alcanzo su limite de dispositivos.";
            case "device_platform_mismatch":
                return "El dispositivo pertenece a otra plataforma.";
            case "profile_suspended":
                return "El perfil VPN esta suspendido.";
            case "gateway_offline":
                return "El servidor VPN no esta disponible. Intenta nuevamente.";
            case "configuration_invalid":
                return "La configuracion recibida no cumple las condiciones de Yotta-i.";
            // This branch also covers any new code added elsewhere without a matching case here.
            default:
                return "No pudimos completar la conexion. Revisa tu red e intenta nuevamente.";
        }
    }
}
