package br.com.tellevia.frameworksat.geral;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registro das chamadas, auditoria de erros e tratamento das respostas do SAT.
 */
public class Utils
{
	private static final String TAG = "FrameworkSAT";

	// <Comando>retorno</Comando>: o retorno fica entre a abertura e o fechamento do mesmo elemento.
	private static final Pattern RETORNO = Pattern.compile("\\s*<([^>/\\s]+)>(.*)</\\1>\\s*", Pattern.DOTALL);

	public void fnAbrirFuncao(String funcao, int nivel, String... parametros)
	{
		Log.i(TAG, "[" + nivel + "] " + funcao + "(" + String.join(", ", parametros) + ")");
	}

	public String fnSairFuncao(String funcao, int nivel, String retorno)
	{
		Log.i(TAG, "[" + nivel + "] " + funcao + " = " + retorno);
		return retorno;
	}

	public void fnAuditar(String mensagem, int nivel)
	{
		Log.e(TAG, "[" + nivel + "] " + mensagem);
	}

	/**
	 * Retorna o que esta entre a abertura e o fechamento do elemento que envolve a resposta, ou a
	 * resposta como veio quando ela nao esta envolvida por um elemento.
	 */
	public String fnRetirarComandoRetorno(String retorno)
	{
		Matcher comando = RETORNO.matcher(retorno);
		return comando.matches() ? comando.group(2) : retorno;
	}

	/**
	 * numeroSessao|EEEEE|mensagem|cod|mensagemSEFAZ|CFe|timeStamp|numDocFiscal|chaveConsulta: o
	 * sexto campo, o CFe, volta em base64 (arquivoCFeBase64). Uma resposta de erro, com menos
	 * campos, volta como veio.
	 */
	public String fnRespostaTesteFimAFim(String retorno)
	{
		String[] campos = retorno.split("\\|", -1);
		if (campos.length < 9) {
			return retorno;
		}
		campos[5] = Base64.encodeToString(campos[5].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		return String.join("|", campos);
	}
}
