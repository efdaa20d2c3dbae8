-- Tables of the agent topology (the entities in com.torrotix.air.agent_topology.domain) and the HA timer row.
-- Ids mapped as uuid-char are character columns; ServerId, RelayId and AgentId are stored serialized.

create table top_hatimer (
    id varchar(36) not null primary key,
    fired bigint not null
);

create table top_server2agent (
    id varchar(36) not null primary key,
    from_server_id varbinary(1024) not null,
    to_agent_id varbinary(1024) not null
);

create table top_server2relay (
    id varchar(36) not null primary key,
    from_server_id varbinary(1024) not null,
    to_relay_id varbinary(1024) not null
);

create table top_server2server (
    id varchar(36) not null primary key,
    from_server_id varbinary(1024) not null,
    to_server_id varbinary(1024) not null
);

create table top_relay2agent (
    id varchar(36) not null primary key,
    from_server_id varbinary(1024),
    from_relay_id varbinary(1024) not null,
    to_agent_id varbinary(1024) not null
);

-- AgentTopologyTrackerForServer.timerId
insert into top_hatimer (id, fired) values ('0e49e80c-664a-4577-8bfe-65495669b171', 0);
