// Stand-in for the console client (br.com.ralronex.console), which no registry serves.
package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Stand-in for the console client: the console's records are held in memory, bound from the
 * host's properties under "console." (clientes[i].* and usuarios.&lt;tenant&gt;=user ids).
 */
@Data
@ConfigurationProperties(prefix = "console")
public class ConsoleClient {

    private List<ModuloConfigDTO> clientes = new ArrayList<>();
    private Map<String, List<String>> usuarios = new HashMap<>();

    public Optional<ModuloConfigDTO> findModuloConfigByTenantAndModulo(String tenant, Modulo modulo) {
        return clientes.stream()
                .filter(cliente -> cliente.getClienteTenant().equals(tenant) && cliente.getModulos().contains(modulo))
                .findFirst();
    }

    public List<ModuloConfigDTO> findAllModuloConfigByModuloAndClienteAtivo(Modulo modulo) {
        return clientes.stream()
                .filter(cliente -> Boolean.TRUE.equals(cliente.getClienteAtivo()) && cliente.getModulos().contains(modulo))
                .collect(Collectors.toList());
    }

    public ModuloConfigDTO findModuloConfigByTenantModuloAndUser(String tenant, Modulo modulo, String userId) {
        return findModuloConfigByTenantAndModulo(tenant, modulo)
                .filter(cliente -> usuarios.getOrDefault(tenant, new ArrayList<>()).contains(userId))
                .orElseThrow(() -> new IllegalStateException(String.format(
                        "O usuário [%s] não tem acesso ao módulo [%s] do cliente [%s].", userId, modulo.getNome(), tenant)));
    }
}
