/*
 * Turns each SAT command and its arguments into one XML string. Every public method passes the
 * command name and its name/value pairs, in parameter order, to fnMontarComando. That method wraps
 * each value in an element named after its parameter, inside a root element named after the
 * command. The methods share no state, so one instance can build any number of commands in any
 * order.
 */
package br.com.tellevia.frameworksat.geral;

/**
 * Monta o XML de cada comando do SAT: o elemento raiz tem o nome do comando e cada argumento vira
 * um elemento com o nome do parametro, na ordem do metodo. Retorna null quando um argumento de
 * texto e nulo ou vazio, e entao nada e enviado ao SAT.
 */
public class Sat
{
	/**
	 * subComando and cUF are ints, so only codigoDeAtivacao or CNPJ can make this return null.
	 */
	public String fnAtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF)
	{
		return fnMontarComando("AtivarSAT", "numeroSessao", numeroSessao, "subComando", subComando,
				"codigoDeAtivacao", codigoDeAtivacao, "CNPJ", CNPJ, "cUF", cUF);
	}

	public String fnComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado)
	{
		return fnMontarComando("ComunicarCertificadoICPBRASIL", "numeroSessao", numeroSessao,
				"codigoDeAtivacao", codigoDeAtivacao, "certificado", certificado);
	}

	public String fnEnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda)
	{
		return fnMontarComando("EnviarDadosVenda", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoDeAtivacao,
				"dadosVenda", dadosVenda);
	}

	/**
	 * All three text arguments must be non-empty; if chave is empty the result is null even when
	 * dadosCancelamento is set.
	 */
	public String fnCancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento)
	{
		return fnMontarComando("CancelarUltimaVenda", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao, "chave", chave, "dadosCancelamento", dadosCancelamento);
	}

	/**
	 * This is the only command with no text argument, so it never returns null; fnConsultarSAT(5)
	 * gives <ConsultarSAT><numeroSessao>5</numeroSessao></ConsultarSAT>.
	 */
	public String fnConsultarSAT(int numeroSessao)
	{
		return fnMontarComando("ConsultarSAT", "numeroSessao", numeroSessao);
	}

	public String fnTesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda)
	{
		return fnMontarComando("TesteFimAFim", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoDeAtivacao,
				"dadosVenda", dadosVenda);
	}

	public String fnConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao)
	{
		return fnMontarComando("ConsultarStatusOperacional", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao);
	}

	public String fnConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao)
	{
		return fnMontarComando("ConsultarNumeroSessao", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao, "cNumeroDeSessao", cNumeroDeSessao);
	}

	public String fnConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao)
	{
		return fnMontarComando("ConfigurarInterfaceDeRede", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao, "dadosConfiguracao", dadosConfiguracao);
	}

	/**
	 * Element names are the parameter strings as written, so the elements are spelled CNPJvalue
	 * and assinaturaCNPJs exactly.
	 */
	public String fnAssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs)
	{
		return fnMontarComando("AssociarAssinatura", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao, "CNPJvalue", CNPJvalue, "assinaturaCNPJs", assinaturaCNPJs);
	}

	public String fnAtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao)
	{
		return fnMontarComando("AtualizarSoftwareSAT", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao);
	}

	public String fnExtrairLogs(int numeroSessao, String codigoDeAtivacao)
	{
		return fnMontarComando("ExtrairLogs", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoDeAtivacao);
	}

	public String fnBloquearSAT(int numeroSessao, String codigoDeAtivacao)
	{
		return fnMontarComando("BloquearSAT", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoDeAtivacao);
	}

	public String fnDesbloquearSAT(int numeroSessao, String codigoDeAtivacao)
	{
		return fnMontarComando("DesbloquearSAT", "numeroSessao", numeroSessao, "codigoDeAtivacao", codigoDeAtivacao);
	}

	public String fnTrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo,
			String confNovoCodigo)
	{
		return fnMontarComando("TrocarCodigoDeAtivacao", "numeroSessao", numeroSessao, "codigoDeAtivacao",
				codigoDeAtivacao, "opcao", opcao, "novoCodigo", novoCodigo, "confNovoCodigo", confNovoCodigo);
	}

	/**
	 * campos alterna o nome de cada elemento e o seu valor; numeros vao em decimal e texto como veio.
	 */
	private String fnMontarComando(String comando, Object... campos)
	{
		// The root opens before the loop and closes after it, so every argument element is nested
		// inside it.
		StringBuilder strComando = new StringBuilder("<" + comando + ">");
		// Steps by two, reading the name at i and the value at i+1, so campos must have an even
		// length or campos[i + 1] reads past the end and throws.
		for (int i = 0; i < campos.length; i += 2) {
			String valor = String.valueOf(campos[i + 1]);
			// The null test is needed because String.valueOf turns a null Object into the text
			// null, which is not empty; an Integer is never null here and always gives digits,
			// such as 35 or -1.
			if (campos[i + 1] == null || valor.isEmpty()) {
				// Returning mid-loop drops the half-built string, so a command comes back either
				// complete or as null.
				return null;
			}
			// Values go in as they are, with no escaping, so XML passed as dadosVenda ends up as
			// child elements of its element.
			strComando.append("<" + campos[i] + ">" + valor + "</" + campos[i] + ">");
		}
		return strComando.append("</" + comando + ">").toString();
	}
}
