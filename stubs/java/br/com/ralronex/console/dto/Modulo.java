// Stand-in for the console client (br.com.ralronex.console), which no registry serves.
package br.com.ralronex.console.dto;

import lombok.Value;

/**
 * Stand-in for the console client's module: a plain value holding the module's name.
 */
@Value
public class Modulo {

    String nome;
}
