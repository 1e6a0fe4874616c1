#!/usr/bin/env bash
# Starts (start) or stops (stop) the hosts the program needs, on loopback: ZooKeeper on 2181, a Kafka
# broker on 9092 with the topic of application.properties (2 partitions), Redis standalone on 6379
# and a one-node Redis cluster on 7000. A server that already listens is used as it is.
set -e
cd "$(dirname "$0")"
run=$PWD/target/hosts
listens() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
await() { for _ in $(seq 60); do listens "$1" && return; sleep 1; done; echo "nothing listens on $1" >&2; exit 1; }
java_host() { # name port main-class args...
  listens "$2" && return
  java -Xmx512m -cp "$(cat target/hosts.cp)" "${@:3}" > "$run/$1.log" 2>&1 & echo $! > "$run/$1.pid"
  await "$2"
}
case "$1" in
start)
  mkdir -p "$run"
  listens 6379 || redis-server --bind 127.0.0.1 --port 6379 --dir "$run" --pidfile "$run/redis.pid" --daemonize yes
  if ! listens 7000; then
    redis-server --bind 127.0.0.1 --port 7000 --dir "$run" --pidfile "$run/redis-cluster.pid" --daemonize yes \
      --cluster-enabled yes --cluster-announce-ip 127.0.0.1 --cluster-config-file "$run/nodes-7000.conf"
    await 7000
    redis-cli -p 7000 cluster addslots $(seq 0 16383) > /dev/null
  fi
  mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/hosts.cp
  printf 'dataDir=%s/zookeeper\nclientPort=2181\nclientPortAddress=127.0.0.1\nadmin.enableServer=false\n' "$run" > "$run/zookeeper.properties"
  listens 2181 || rm -rf "$run/zookeeper" "$run/kafka" # no broker session is left from an earlier run
  java_host zookeeper 2181 org.apache.zookeeper.server.quorum.QuorumPeerMain "$run/zookeeper.properties"
  printf 'broker.id=0\nlisteners=PLAINTEXT://127.0.0.1:9092\nlog.dirs=%s/kafka\nzookeeper.connect=127.0.0.1:2181\noffsets.topic.replication.factor=1\n' "$run" > "$run/kafka.properties"
  java_host kafka 9092 kafka.Kafka "$run/kafka.properties"
  topic=$(sed -n 's/^kafka.topic=//p' ../src/main/resources/application.properties)
  java -cp "$(cat target/hosts.cp)" kafka.admin.TopicCommand --bootstrap-server 127.0.0.1:9092 --create --if-not-exists \
    --topic "$topic" --partitions 2 --replication-factor 1
  for _ in $(seq 30); do redis-cli -p 7000 cluster info | grep -q cluster_state:ok && break; sleep 1; done
  ;;
stop)
  for name in kafka zookeeper redis-cluster redis; do # the broker leaves ZooKeeper before it stops
    [ -f "$run/$name.pid" ] || continue
    pid=$(cat "$run/$name.pid"); kill "$pid" 2> /dev/null || true
    while kill -0 "$pid" 2> /dev/null; do sleep 1; done
    rm -f "$run/$name.pid"
  done
  ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
