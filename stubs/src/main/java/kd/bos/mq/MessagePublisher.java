// Stand-in for the platform's message publisher.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
