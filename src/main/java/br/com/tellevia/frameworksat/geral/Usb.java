package br.com.tellevia.frameworksat.geral;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Enlace USB host com o SAT: uma interface com um endpoint bulk de entrada e um de saida.
 */
public class Usb
{
	// Espera de cada escrita, em milissegundos.
	private static final int ESPERA_ESCRITA = 5000;

	private UsbManager MANAGER = null;
	private UsbDeviceConnection CONEXAO = null;
	private UsbInterface INTERFACE = null;
	private UsbEndpoint ENTRADA = null;
	private UsbEndpoint SAIDA = null;

	public Usb(Context context)
	{
		MANAGER = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public boolean fnConexao()
	{
		return CONEXAO != null;
	}

	/**
	 * Abre o primeiro dispositivo conectado que tenha uma interface com endpoints bulk de entrada e
	 * de saida, e reserva essa interface.
	 */
	public void fnIniciarComunicacao() throws Exception
	{
		for (UsbDevice dispositivo : MANAGER.getDeviceList().values()) {
			for (int i = 0; i < dispositivo.getInterfaceCount(); i++) {
				UsbInterface usbInterface = dispositivo.getInterface(i);
				UsbEndpoint entrada = null;
				UsbEndpoint saida = null;
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						entrada = endpoint;
					} else {
						saida = endpoint;
					}
				}
				if (entrada == null || saida == null) {
					continue;
				}
				UsbDeviceConnection conexao = MANAGER.openDevice(dispositivo);
				if (conexao == null) {
					throw new Exception("Nao foi possivel abrir o SAT " + dispositivo.getDeviceName());
				}
				if (!conexao.claimInterface(usbInterface, true)) {
					conexao.close();
					throw new Exception("Nao foi possivel reservar a interface do SAT " + dispositivo.getDeviceName());
				}
				CONEXAO = conexao;
				INTERFACE = usbInterface;
				ENTRADA = entrada;
				SAIDA = saida;
				return;
			}
		}
		throw new Exception("Nenhum SAT conectado a USB");
	}

	public int fnEscreverDados(String dados)
	{
		byte[] bytes = dados.getBytes(StandardCharsets.UTF_8);
		return CONEXAO.bulkTransfer(SAIDA, bytes, bytes.length, ESPERA_ESCRITA);
	}

	/**
	 * Le pacotes, cada um esperando ate espera milissegundos, ate que um venha menor que o pedido;
	 * acrescenta o texto a retorno e devolve quantos bytes leu.
	 */
	public int fnLerDados(int espera, StringBuffer retorno)
	{
		byte[] pacote = new byte[ENTRADA.getMaxPacketSize()];
		ByteArrayOutputStream lidos = new ByteArrayOutputStream();
		int iLidos;
		do {
			iLidos = CONEXAO.bulkTransfer(ENTRADA, pacote, pacote.length, espera);
			if (iLidos > 0) {
				lidos.write(pacote, 0, iLidos);
			}
		} while (iLidos == pacote.length);
		retorno.append(new String(lidos.toByteArray(), StandardCharsets.UTF_8));
		return lidos.size();
	}

	public void fnFecharComunicacao()
	{
		if (CONEXAO == null) {
			return;
		}
		CONEXAO.releaseInterface(INTERFACE);
		CONEXAO.close();
		CONEXAO = null;
	}
}
