package com.lorlavan.tpvvinapplibrary;

/** Error devuelto por la pasarela o por la librería: código y descripción. */
public final class ErrorResponse {

    private final String code;
    private final String desc;

    public ErrorResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return "ErrorResponse{code='" + code + "', desc='" + desc + "'}";
    }
}
