// Stand-in do dispositivo SAT para testes e para o exemplo: nao e um SAT de verdade. Uma shadow do
// Robolectric para android.hardware.usb.UsbDeviceConnection, ligada em robolectric.properties, que
// responde a cada comando com o retorno de sucesso do ER SAT calculado do que recebeu.
package br.com.tellevia.frameworksat.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(UsbDeviceConnection.class)
public class SatSimulado
{
	// Na ordem dos codigos de sucesso: 04000 para AtivarSAT, 1000 a mais para cada seguinte.
	private static final List<String> COMANDOS = Arrays.asList("AtivarSAT", "ComunicarCertificadoICPBRASIL",
			"EnviarDadosVenda", "CancelarUltimaVenda", "ConsultarSAT", "TesteFimAFim", "ConsultarStatusOperacional",
			"ConsultarNumeroSessao", "ConfigurarInterfaceDeRede", "AssociarAssinatura", "AtualizarSoftwareSAT",
			"ExtrairLogs", "BloquearSAT", "DesbloquearSAT", "TrocarCodigoDeAtivacao");
	private static final Pattern COMANDO = Pattern.compile("<(\\w+)><numeroSessao>(\\d+)</numeroSessao>(.*)</\\1>",
			Pattern.DOTALL);
	private static final Pattern VENDA = Pattern.compile("<dadosVenda>(.*)</dadosVenda>", Pattern.DOTALL);

	// O ultimo comando recebido e quantas vezes o SAT foi aberto e teve a interface reservada.
	public static String ultimoComando;
	public static int aberturas;
	private static byte[] resposta = new byte[0];
	private static int enviados;
	private boolean reservada;

	/** Conecta um SAT novo a USB, com permissao: uma interface com um endpoint bulk IN e um bulk OUT. */
	public static void conectar()
	{
		ultimoComando = null;
		aberturas = 0;
		resposta = new byte[0];
		enviados = 0;
		UsbInterface usbInterface = new UsbInterface(0, 0, "SAT", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuracao = new UsbConfiguration(1, "SAT", 0, 0);
		configuracao.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice sat = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0525, 0xa4a7, 0, 0, 0, "SAT", "SAT", "1.0",
				new UsbConfiguration[] { configuracao }, "000000001", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(sat, true);
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force)
	{
		aberturas++;
		return reservada = true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface)
	{
		reservada = false;
		return true;
	}

	/** Bulk OUT recebe o comando; bulk IN devolve a resposta em pedacos de no maximo length bytes. */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		if (!reservada) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			ultimoComando = new String(buffer, offset, length, StandardCharsets.UTF_8);
			resposta = responder(ultimoComando).getBytes(StandardCharsets.UTF_8);
			enviados = 0;
			return length;
		}
		int tamanho = Math.min(length, resposta.length - enviados);
		System.arraycopy(resposta, enviados, buffer, offset, tamanho);
		enviados += tamanho;
		return tamanho;
	}

	private static String responder(String comando)
	{
		Matcher partes = COMANDO.matcher(comando);
		if (!partes.matches() || !COMANDOS.contains(partes.group(1))) {
			return "";
		}
		String nome = partes.group(1);
		String retorno = partes.group(2) + "|" + String.format("%05d", 4000 + 1000 * COMANDOS.indexOf(nome)) + "|" + nome;
		Matcher venda = VENDA.matcher(partes.group(3));
		if (nome.equals("TesteFimAFim") && venda.find()) {
			retorno += "|0000|Emitido com sucesso|" + venda.group(1) + "|"
					+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "|" + partes.group(2) + "|CFe"
					+ partes.group(2);
		}
		return "<" + nome + ">" + retorno + "</" + nome + ">";
	}
}
