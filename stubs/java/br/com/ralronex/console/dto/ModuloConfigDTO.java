// Stand-in for the console client (br.com.ralronex.console), which no registry serves.
package br.com.ralronex.console.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the console client's record of one client: its database and the modules it has.
 */
@Data
public class ModuloConfigDTO {

    private String clienteTenant;
    private String clienteNome;
    private Boolean clienteAtivo;
    private Boolean clienteOnPremise;
    private String jdbcUrl;
    private String username;
    private String password;
    private Integer poolSize;
    private Map<String, String> attributes = new HashMap<>();
    private List<Modulo> modulos = new ArrayList<>();
}
