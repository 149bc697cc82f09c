package robot;

/**
 * Comandos diretos do EV3: motores, tacómetros, som e sensores.
 */
public interface ProtocoloEV3
{
    // "ligar" 2 motores sincronizados (velocidade da roda exterior e percentagem da outra)
    void mover(int motores, int velExt, int percRodaExt);

    // "ligar" 2 motores (velocidade de cada roda)
    void on(int motor1, int vel1, int motor2, int vel2);

    // "ligar" 1 motor
    void on(int motor, int vel);

    // reset geral dos tacómetros
    void resetAll();

    // tacómetro do motor (motor por bit)
    int tacometro(int motor);

    // parar motores com travão (motor por bit)
    void off(int motores);

    // parar motores em roda livre (motor por bit)
    void floatt(int motores);

    // tocar um som
    void playSound(int nivelSonoro, int frequencia, int duracao);

    int sensorBussola(int porto);

    int sensorToque(int porto);

    float sensorLuz(int porto);

    float sensorUS(int porto);
}
